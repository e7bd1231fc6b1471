/*
 * Holds one ledger record: the fixed facts of who was punished, by whom, why, for how long and on
 * which server, plus the mutable state of its lifting. The store assigns the id after insertion
 * through setId, and when reading a record back it fills the lifting details through
 * restoreRemoval. isCurrentlyActive combines the active flag with the expiry to decide whether the
 * record is still in force.
 */
package uz.finex.bans.model;

import java.util.UUID;

/** One entry of the punishment ledger, active or lifted. */
public class Punishment {

    /**
     * Stays -1 until the store assigns an id.
     */
    private long id = -1;
    private final PunishmentType type;
    private final UUID target;
    private final String targetName;
    private final String ip;
    private final String reason;
    private final UUID operator;
    private final String operatorName;
    private final long createdAt;
    /** Absolute end in millis, or -1 when permanent. */
    private final long expiresAt;
    private final boolean silent;
    private final String server;

    /**
     * Cleared when the punishment is lifted. An expired record can still have it set, which is how
     * expired entries are told apart from removed ones.
     */
    private boolean active;
    private UUID removedBy;
    private String removedByName;
    private long removedAt;
    private String removedReason;

    public Punishment(PunishmentType type, UUID target, String targetName, String ip, String reason,
                      UUID operator, String operatorName, long createdAt, long expiresAt,
                      boolean silent, String server) {
        this.type = type;
        this.target = target;
        this.targetName = targetName;
        this.ip = ip;
        this.reason = reason;
        this.operator = operator;
        this.operatorName = operatorName;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.silent = silent;
        this.server = server;
        // A kick is stored as already over.
        this.active = type.isPersistent();
    }

    /** Fills in who lifted it, when read back from storage. */
    public void restoreRemoval(UUID by, String name, long at, String reason) {
        // Leaves the active flag alone; that flag is set separately through setActive.
        this.removedBy = by;
        this.removedByName = name;
        this.removedAt = at;
        this.removedReason = reason;
    }

    public boolean isPermanent() {
        return expiresAt == -1L;
    }

    /** Active and not yet expired. */
    public boolean isCurrentlyActive(long now) {
        // The end is exclusive: with expiresAt 5000, a now of 4999 is active and a now of 5000 is
        // not. A lifted record is inactive whatever its expiry.
        return active && (isPermanent() || expiresAt > now);
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public PunishmentType getType() { return type; }
    public UUID getTarget() { return target; }
    public String getTargetName() { return targetName; }
    public String getIp() { return ip; }
    public String getReason() { return reason; }
    public UUID getOperator() { return operator; }
    public String getOperatorName() { return operatorName; }
    public long getCreatedAt() { return createdAt; }
    public long getExpiresAt() { return expiresAt; }
    public boolean isSilent() { return silent; }
    public String getServer() { return server; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
    public UUID getRemovedBy() { return removedBy; }
    public String getRemovedByName() { return removedByName; }
    public long getRemovedAt() { return removedAt; }
    public String getRemovedReason() { return removedReason; }
}
