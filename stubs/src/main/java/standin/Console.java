// Stand-in for the Velocity proxy (not the real Velocity): just the host's part FinExBans needs.
package standin;

import com.velocitypowered.api.proxy.ConsoleCommandSource;

import net.kyori.adventure.text.Component;

/** The console: named "Console", holds every permission. */
final class Console implements ConsoleCommandSource {

    private final StandInProxy proxy;

    Console(StandInProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public void sendMessage(Component message) {
        proxy.print("Console", "", message);
    }

    @Override
    public String toString() {
        return "Console";
    }
}
