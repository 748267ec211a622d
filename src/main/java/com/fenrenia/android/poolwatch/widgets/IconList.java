/*
 * Builds a static table of widget icons, filled once when the class loads. Each entry pairs a
 * numeric id with a small and a large drawable resource. Callers can walk the table by position
 * with size and get, or find an entry by id with getById.
 */
package com.fenrenia.android.poolwatch.widgets;

import com.fenrenia.android.poolwatch.R;

import java.util.ArrayList;
import java.util.List;

public class IconList {

    /**
     * Shared mutable list; addIcon is visible to the whole package, so entries added elsewhere in
     * the package change the size and the positions.
     */
    static List<Icon> list = new ArrayList<Icon>();

    static void addIcon(int id, int small, int big) {
        list.add(new Icon(id, small, big));
    }

    static {
        // Ids run from 1 to 24 in list order, so as filled here position i holds id i+1, and no
        // entry has id 0.
        addIcon(1, R.drawable.coins_13, R.drawable.coins_32);
        addIcon(2, R.drawable.speed_13, R.drawable.speed_32);
        addIcon(3, R.drawable.worker_13, R.drawable.worker_32);
        addIcon(4, R.drawable.workers_13, R.drawable.workers_32);
        addIcon(5, R.drawable.book_stack_13, R.drawable.book_stack_32);
        addIcon(6, R.drawable.checked_checkbox_13, R.drawable.checked_checkbox_32);
        addIcon(7, R.drawable.combo_13, R.drawable.combo_32);
        addIcon(8, R.drawable.conference_13, R.drawable.conference_32);
        addIcon(9, R.drawable.download_13, R.drawable.download_32);
        addIcon(10, R.drawable.external_link_13, R.drawable.external_link_32);
        addIcon(11, R.drawable.filled_box_13, R.drawable.filled_box_32);
        addIcon(12, R.drawable.finish_flag_13, R.drawable.finish_flag_32);
        addIcon(13, R.drawable.gas_station_13, R.drawable.gas_station_32);
        addIcon(14, R.drawable.google_alerts_13, R.drawable.google_alerts_32);
        addIcon(15, R.drawable.info_13, R.drawable.info_32);
        addIcon(16, R.drawable.like_13, R.drawable.like_32);
        addIcon(17, R.drawable.money_bag_13, R.drawable.money_bag_32);
        addIcon(18, R.drawable.outline_star_13, R.drawable.outline_star_32);
        addIcon(19, R.drawable.running_man_13, R.drawable.running_man_32);
        addIcon(20, R.drawable.server_13, R.drawable.server_32);
        addIcon(21, R.drawable.solutions_13, R.drawable.solutions_32);
        addIcon(22, R.drawable.temperature_13, R.drawable.temperature_32);
        addIcon(23, R.drawable.ticket_13, R.drawable.ticket_32);
        addIcon(24, R.drawable.time_13, R.drawable.time_32);
    }

    public static int size() {
        return list.size();
    }

    /**
     * Takes a position, not an id; a position outside the list makes the list throw
     * IndexOutOfBoundsException.
     */
    public static Icon get(int i) {
        return list.get(i);
    }

    /**
     * Linear search that returns the first entry with that id, or null when none matches, as with
     * getById(0) or getById(25).
     */
    public static Icon getById(int id) {
        for (Icon i : list) {
            if (i.id == id) {
                return i;
            }
        }
        return null;
    }

    /**
     * Plain holder: id identifies the entry, and small and big hold the drawable resource ids for
     * the two sizes.
     */
    public static class Icon {
        public int id;
        public int small;
        public int big;

        public Icon(int id, int small, int big) {
            this.id = id;
            this.small = small;
            this.big = big;
        }
    }
}
