/*
 * Gson target for getVirtualKey, grouping the account, scheduling, zone, doors, the visited and
 * visitor people and a common area. The constructor fills each of these sections with an empty
 * object, so a section absent from the JSON reads as zeros and nulls rather than a null reference.
 * toString walks those sections and relies on that.
 */
package br.com.torlara.chavevirtual.rest.data;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class VirtualKeysRsp {

    public Account account;

    public Scheduling scheduling;

    public Zone zone;

    /**
     * Starts as an empty list; toString reports only its size.
     */
    public List<Door> doors;

    public Visited visited;

    public Visitor visitor;

    public CommonArea commonArea;

    public VirtualKeysRsp() {
        account = new Account();
        scheduling = new Scheduling();
        zone = new Zone();
        doors = new ArrayList<>();
        visited = new Visited();
        visitor = new Visitor();
        commonArea = new CommonArea();
    }

    /**
     * Joins fields with dashes and gives the doors only as a count. For example, an account with
     * id 5, name "A" and no coordinates starts the string as "5-A-null-".
     */
    @Override
    public String toString() {
        // account.coordinates is never initialised here, so it stays null unless the parsed JSON
        // supplied coordinates.
        return account.id + "-" + account.name + "-" + (account.coordinates == null ? null : account.coordinates.latitude + "-" + account.coordinates.longitude) + "-" +
                scheduling.id + "-" + scheduling.startDate + "-" + scheduling.endDate + "-" + scheduling.startTime+ "-" + scheduling.endTime + "-" +
                zone.id + "-" + zone.name + "-" +
                doors.size() + "-" +
                visited.id + "-" + visited.name + "-" +
                visitor.id + "-" + visitor.name;
    }

    public class Account {

        public int id;

        public String name;

        public int radius;

        public Coordinates coordinates;

        public class Coordinates {

            public double latitude;

            public double longitude;

        }

    }

    public class CommonArea {

        public int id;

        public String name;

    }

    public class Door {

        /**
         * serverId and doorId together identify a door, and they are the two int path parameters
         * that openDoorUser takes.
         */
        public int serverId;

        public int doorId;

        public String name;

    }

    public class Scheduling {

        public int id;

        /**
         * Dates and times are kept as the raw JSON strings; nothing here parses them.
         */
        public String startDate;

        public String endDate;

        public String startTime;

        public String endTime;

        public String environment;

        public String occasion;

        public int status;

    }

    public class Visitor {

        public int id;

        public String name;

        public String email;

        public String phone;

    }

    public class Visited {

        public int id;

        public String name;

        public String email;

        public String phone;

    }

    public class Zone {

        public int id;

        public String name;

    }

}
