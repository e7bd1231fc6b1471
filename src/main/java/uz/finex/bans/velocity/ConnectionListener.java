/*
 * Hooks the plugin's checks into Velocity's connection lifecycle: each login is checked against
 * bans, the first backend connect shows any active mute, and disconnect clears the player's entry
 * in the service.
 */
package uz.finex.bans.velocity;

import com.velocitypowered.api.event.EventTask;
import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.proxy.Player;

import uz.finex.bans.core.BansCore;
import uz.finex.bans.core.OnlinePlayer;
import uz.finex.bans.model.Punishment;

/** Login enforcement runs async; the mute notice is sent on the first server connect. */
public class ConnectionListener {

    private final BansCore core;

    public ConnectionListener(BansCore core) {
        this.core = core;
    }

    @Subscribe
    public EventTask onLogin(LoginEvent event) {
        Player player = event.getPlayer();
        // The address is read on the event thread before the async task, and stays null when the
        // proxy has no remote address.
        String ip = player.getRemoteAddress() == null ? null : player.getRemoteAddress().getAddress().getHostAddress();
        // Returning an EventTask lets Velocity wait for the lookup before finishing login without
        // blocking the event thread; a null result from the enforcer leaves the login allowed.
        return EventTask.async(() -> {
            Punishment ban = core.enforcer().login(player.getUniqueId(), player.getUsername(), ip);
            if (ban != null) event.setResult(ResultedEvent.ComponentResult.denied(core.enforcer().screen(VelocitySender.of(player), ban)));
        });
    }

    @Subscribe
    public void onServerConnected(ServerPostConnectEvent event) {
        // A null previous server means this is the first backend after joining the proxy, so the
        // mute notice is sent once per session rather than on every server switch.
        if (event.getPreviousServer() != null) return;
        OnlinePlayer player = VelocitySender.of(event.getPlayer());
        Punishment mute = core.enforcer().mute(player.uuid());
        if (mute != null) player.send(core.enforcer().muteMessage(player, mute));
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        // Drops the player's cached entry in the service, the same call SyncTask makes when a mute
        // is lifted.
        core.service().forget(event.getPlayer().getUniqueId());
    }
}
