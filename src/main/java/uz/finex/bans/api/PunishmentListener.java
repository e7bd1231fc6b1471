package uz.finex.bans.api;

import java.util.UUID;

import uz.finex.bans.model.Punishment;
import uz.finex.bans.model.PunishmentType;

/**
 * Callback fired when punishments are issued or lifted.
 * All methods have empty defaults.
 */
public interface PunishmentListener {

    default void onPunish(Punishment punishment) {}

    /**
     * Pardons by id arrive with null uuid and ip; pardons by player or IP arrive with id -1.
     */
    default void onPardon(PunishmentType type, UUID uuid, String ip, long id,
                          UUID operator, String operatorName, String reason) {}
}
