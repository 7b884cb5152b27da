/*
 * Integer resource IDs for drawables, passed wherever Android expects a drawable reference, such
 * as Resources.getDrawable. Each value must match the drawable IDs of the app's packaged
 * resources; a changed number points at a different drawable or at none, and loading a missing one
 * throws at run time.
 */
package app.resources;

public final class Drawables {
    public static final int background = 2130837608;
    public static final int bluebutton = 2130837508;
    public static final int border = 2130837509;
    public static final int border_focused = 2130837510;
    public static final int close_side_btn = 2130837515;
    public static final int corner = 2130837542;
    public static final int custom_radio_button = 2130837543;
    public static final int custom_radio_button_selected = 2130837544;
    public static final int custom_radio_button_unselected = 2130837545;
    public static final int dial4 = 2130837546;
    public static final int editbox_background_focus_yellow = 2130837550;
    public static final int eraser = 2130837551;
    public static final int file = 2130837553;
    public static final int folder = 2130837554;
    public static final int hour4 = 2130837556;
    public static final int ic_delete = 2130837558;
    public static final int ic_launcher = 2130837559;
    public static final int ic_max = 2130837560;
    public static final int ic_menu_add = 2130837561;
    public static final int ic_min = 2130837563;
    public static final int ic_window = 2130837573;
    public static final int menu_background = 2130837576;
    public static final int menu_button_default = 2130837577;
    public static final int menu_button_pressed = 2130837578;
    public static final int menu_popup_window_button_selector = 2130837579;
    public static final int minute4 = 2130837580;
    public static final int new_pic = 2130837582;
    public static final int open_side_btn = 2130837583;
    public static final int paint = 2130837585;
    public static final int popup_bg = 2130837586;
    public static final int save = 2130837590;
    public static final int scale_minimum_size = 2130837591;
    public static final int scale_original_size = 2130837592;
    public static final int sec4 = 2130837593;
    public static final int shutter = 2130837594;
    public static final int shutter_button = 2130837596;
    public static final int shutter_pressed = 2130837597;
    /**
     * Used by PopupHelper as the popup background.
     */
    public static final int square_bg = 2130837599;
    public static final int square_white_bg = 2130837600;
    public static final int transparency_bg = 2130837607;
}
