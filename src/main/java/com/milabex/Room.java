package com.milabex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * All rooms live in the shared static roomsList. Lookups by id scan it linearly, and index-based
 * methods follow its insertion order.
 */
public class Room {

    private int id = -1;
    private String name = "";

    /**
    * Number of single beds
    */
    private int noSingleBeds = 0;
    /**
    * Number of double beds
    */
    private int noDoubleBeds = 0;
    private float price = 0;
    /**
     * These stay 0 unless the nine-argument constructor or their own setters set them.
     */
    private float price0 = 0, price1 = 0, price2 = 0, price3 = 0;

    public static final ArrayList<Room> roomsList = new ArrayList<Room>();

    public Room(int id, String name, int noSingleBeds, int noDoubleBeds, float price) {
        this.id = id;
        this.name = name;
        this.noSingleBeds = noSingleBeds;
        this.noDoubleBeds = noDoubleBeds;
        this.price = price;
    }

    public Room(int id, String name, int noSingleBeds, int noDoubleBeds, float price, float price0, float price1,
            float price2, float price3) {
        this.id = id;
        this.name = name;
        this.noSingleBeds = noSingleBeds;
        this.noDoubleBeds = noDoubleBeds;
        this.setPrices(price, price0, price1, price2, price3);
    }

    /**
     * Without an id, the room keeps id -1, which matches any lookup for roomId -1.
     */
    public Room(String name, int noSingleBeds, int noDoubleBeds, float price) {
        this.name = name;
        this.noSingleBeds = noSingleBeds;
        this.noDoubleBeds = noDoubleBeds;
        this.price = price;
    }

    /**
     * Clear {@code roomsList} list
     */
    public static void clearList() {
        Room.roomsList.clear();
    }

    public void setPrices(float price, float price0, float price1, float price2, float price3) {
        this.setPrice(price);
        this.setPrice0(price0);
        this.setPrice1(price1);
        this.setPrice2(price2);
        this.setPrice3(price3);
    }

    /**
     * Append all {@code roomList} without any check if room is already on the list
     *
     * @param roomL
     */
    public static void append(ArrayList<Room> roomL) {
        // Duplicates are kept, and getRoom then returns the first room with a matching id.
        for (Room r : roomL) {
            Room.roomsList.add(r);
        }
    }

    /**
     * Get room from {@code roomsList} by room id
     *
     * @param roomId - id of room to get
     * @return {@code Room} object if found, or null otherwise
     */
    public static Room getRoom(int roomId) {
        for (Room r : Room.roomsList) {
            if (r.getId() == roomId) {
                return r;
            }
        }
        return null;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSingleBeds() {
        return noSingleBeds;
    }

    public void setSingleBeds(int noSingleBeds) {
        this.noSingleBeds = noSingleBeds;
    }

    public int getDoubleBeds() {
        return noDoubleBeds;
    }

    public void setDoubleBeds(int extraBeds) {
        this.noDoubleBeds = extraBeds;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public void setPrice0(float price0) {
        this.price0 = price0;
    }

    public float getPrice0() {
        return price0;
    }

    public float getPrice1() {
        return price1;
    }

    public void setPrice1(float price1) {
        this.price1 = price1;
    }

    public float getPrice2() {
        return price2;
    }

    public void setPrice2(float price2) {
        this.price2 = price2;
    }

    public float getPrice3() {
        return price3;
    }

    public void setPrice3(float price3) {
        this.price3 = price3;
    }

    public static Room getRoomByIndex(int index) {
        // An index outside roomsList throws IndexOutOfBoundsException.
        return Room.roomsList.get(index);
    }

    /**
     * This overloads rather than overrides Object.equals, and it never compares id. A null room
     * throws NullPointerException.
     */
    public boolean equals(Room room) {
        return (this.name.equals(room.name) && this.noDoubleBeds == room.noDoubleBeds
                && this.noSingleBeds == room.noSingleBeds && DecimalHelper.equalsFloats(this.price, room.price)
                && DecimalHelper.equalsFloats(this.price0, room.price0)
                && DecimalHelper.equalsFloats(this.price1, room.price1)
                && DecimalHelper.equalsFloats(this.price2, room.price2)
                && DecimalHelper.equalsFloats(this.price3, room.price3));
    }

    /**
     * Returns -1 when no room has this id.
     */
    public static int getIndexOfRoom(int roomId) {
        int counter = 0;
        for (Room room : roomsList) {
            if (room.id == roomId)
                return counter;

            counter++;
        }
        return -1;
    }

    /**
     * @param roomsIds roomIds to sort
     * @return table of indexes of rooms sorted in ascending order
     * e.g. to create an indexed list.
     * e.g.: [2] , [0] , [1]
     */
    public static int[] getSortedRoomsIndexes(Integer[] roomsIds) {
        // Example: roomsList ids [10, 20, 30] and roomsIds [30, 10] give indexes [2, 0], sorted to
        // [0, 2], which map back to ids [10, 30].
        final int length = roomsIds.length;
        int[] sorted = new int[length];

        // find every index
        for (int i = 0; i < length; i++) {
            // An id missing from roomsList gives -1, which sorts first. getSortedRoomsIdsByIndexes
            // then calls getRoomByIndex(-1), which throws.
            sorted[i] = Room.getIndexOfRoom(roomsIds[i]);
        }

        Arrays.sort(sorted);
        return sorted;
    }

    /**
     * @param roomsIds roomIds to sort
     * @return array of roomIds sorted by their position in {@code roomsList}
     */
    public static Integer[] getSortedRoomsIdsByIndexes(Integer[] roomsIds) {
        // get sorted indexes
        int[] indexes = getSortedRoomsIndexes(roomsIds);

        int ii = 0;
        Integer[] sorted = new Integer[indexes.length];

        for (int index : indexes) {
            sorted[ii++] = Room.getRoomByIndex(index).id;
        }

        return sorted;
    }

    /**
     * Get array of room names.
     *
     * @return Array of room names.
     */
    public static List<String> getRoomsNameArray() {
        final int listSize = Room.roomsList.size();
        List<String> roomsNames = new ArrayList<String>(listSize);
        for (Room room : Room.roomsList) {
            roomsNames.add(room.name);
        }

        return roomsNames;
    }

    /**
     * Gets a list of room ids.
     *
     * @return ids of rooms in a list
     */
    public static ArrayList<Integer> getRoomsIds() {
        final int listSize = Room.roomsList.size();
        ArrayList<Integer> roomsIds = new ArrayList<Integer>(listSize);
        for (Room room : Room.roomsList) {
            roomsIds.add(room.id);
        }

        return roomsIds;
    }
}
