package de.belmeza.cross.libtours;

/**
 * Dummy
 * Entfernen sobald echte Strings in 'strings.xml'
 */
@SuppressWarnings("ALL")
public final class R
{
    private R() { super(); }

    public static final class string {
        private string() { }

        // ***********
        // STATUS-Texte
        final static public int status_inactive = 0;
        final static public int status_active = 0;
        final static public int status_loadallacts = 0;

        final static public int status_leergut = 0;
        final static public int status_leergut_soll = 0;
        final static public int status_leergut_ist = 0;
        final static public int status_woe = 0;
        final static public int status_kundenpreise = 0;
        final static public int status_stammschein = 0;
        final static public int status_slock = 0;
        final static public int status_distributer = 0;
        final static public int status_cost_calc = 0;

        // ***********
        // ERROR-Texte
        final static public int err_undefined = 0;
        final static public int err_errno = 0;
        final static public int err_tour_data_undefined = 0;
        final static public int err_tour_not_found = 0;
        final static public int err_activities_empty = 0;
        final static public int err_sync_instance_unknown = 0;
        final static public int err_login_unknown = 0;
        final static public int err_weberror = 0;

        final static public int err_notal_notal = 0;
        final static public int err_notal_scan = 0;
        final static public int err_no_service = 0;
        final static public int err_name_exist = 0;

        // ***********
        // Sonstige Texte
        final static public int undefined = 0;
        final static public int tt_change = 0;
        final static public int all = 0;
    }

    public static final class plurals {
        private plurals() { }

        final static public int nof_act_1 = 0;
        final static public int nof_act_2 = 0;
        final static public int nof_act_5 = 0;
    }

    public static final class color {
        private color() { }

        final static public int tour_unknown = 0;
        final static public int tour_unknown_bg = 0;
        final static public int tour_undefined = 0;
        final static public int tour_undefined_bg = 0;
        final static public int tour_actived = 0;
        final static public int tour_actived_bg = 0;

        final static public int act_planed = 0;
        final static public int act_assigned = 0;
        final static public int act_active = 0;
        final static public int act_closed = 0;
        final static public int act_planed_bg = 0;
        final static public int act_assigned_bg = 0;
        final static public int act_active_bg = 0;
        final static public int act_closed_bg = 0;
    }

    public static final class drawable {
        private drawable() { }

        final static public int ic_launcher_foreground = 0;

        final static public int ic_category_tour = 0;
        final static public int ic_category_load = 0;

        final static public int ic_evt_less = 0;
        final static public int ic_evt_lessall = 0;
        final static public int ic_evt_load = 0;
        final static public int ic_evt_loadall = 0;

        final static public int ic_activated = 0;
        final static public int ic_activated_cc = 0;
        final static public int ic_not_activated = 0;
        final static public int ic_not_activated_cc = 0;
    }

    public static final class mipmap {
        private mipmap() { }

        final static public int ic_launcher = 0;
        final static public int ic_launcher_round = 0;
    }
}
