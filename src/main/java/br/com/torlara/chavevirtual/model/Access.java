/*
 * Holds one door a user may open: the door and zone names, the server and door ids and a radius
 * are fixed at construction. Only the checked flag can change afterwards.
 */
package br.com.torlara.chavevirtual.model;

public class Access {

    protected final String door;
    protected final String zone;
    protected final int serverId;
    protected final int doorId;
    protected final int radius;
    /**
     * Not set by the constructor, so it is false until setChecked is called.
     */
    protected boolean checked;

    public Access(String door, String zone, int serverId, int doorId, int radius) {
        this.door = door;
        this.zone = zone;
        this.serverId = serverId;
        this.doorId = doorId;
        this.radius = radius;
    }

    public String getDoor() {
        return door;
    }

    public String getZone() {
        return zone;
    }

    public int getServerId() {
        return serverId;
    }

    public int getDoorId() {
        return doorId;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getRadius() {
        return radius;
    }

}
