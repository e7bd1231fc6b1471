/*
 * Checks each chat message against the sender's cached mute and then against the chat filter,
 * denying it and telling the player in either case. A filter hit also alerts staff with the
 * matched word and the full message.
 */
package uz.finex.bans.velocity;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.player.PlayerChatEvent;

import uz.finex.bans.core.BansCore;
import uz.finex.bans.core.OnlinePlayer;
import uz.finex.bans.model.Punishment;

/** Blocks the chat of muted players and messages the chat filter flags. */
public class ChatListener {

    private final BansCore core;

    public ChatListener(BansCore core) {
        this.core = core;
    }

    @Subscribe
    public void onChat(PlayerChatEvent event) {
        OnlinePlayer player = VelocitySender.of(event.getPlayer());
        Punishment mute = core.enforcer().mute(player.uuid());
        if (mute != null) {
            event.setResult(PlayerChatEvent.ChatResult.denied());
            player.send(core.enforcer().muteMessage(player, mute));
            // Returning here keeps a muted player's message out of the filter, so it raises no
            // staff alert.
            return;
        }
        // Null when the message contains no filtered word.
        String word = core.filter().match(event.getMessage());
        if (word != null) {
            event.setResult(PlayerChatEvent.ChatResult.denied());
            player.send(core.lang().msg(player, "filter.blocked"));
            core.alerts().staffKey("alert.filter", "player", player.name(), "word", word, "message", event.getMessage());
        }
    }
}
