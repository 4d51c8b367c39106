package cld.navi.k3618.mainframe;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int dlg_btn_bg=0x7f040000;
        public static final int dlg_diliver=0x7f040001;
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int dialog_bg=0x7f020001;
        public static final int message_dialog_icon=0x7f020002;
    }
    public static final class id {
        public static final int btnNo=0x7f060007;
        public static final int btnYes=0x7f060006;
        public static final int dialog=0x7f060000;
        public static final int dlgContent=0x7f060004;
        public static final int dlgTitle=0x7f060003;
        public static final int fittable1024x600view=0x7f06000a;
        public static final int fittable1024x600viewhw=0x7f06000b;
        public static final int fittableview=0x7f060008;
        public static final int fittableviewhw=0x7f060009;
        public static final int hwView=0x7f060012;
        public static final int imageIcon=0x7f060002;
        public static final int layout1=0x7f060001;
        public static final int layout2=0x7f060005;
        public static final int mainView=0x7f060011;
        public static final int navi_win=0x7f060010;
        public static final int nonfittable1024x600view=0x7f06000e;
        public static final int nonfittable1024x600viewhw=0x7f06000f;
        public static final int nonfittableview=0x7f06000c;
        public static final int nonfittableviewhw=0x7f06000d;
    }
    public static final class layout {
        public static final int dialog=0x7f030000;
        public static final int fittable=0x7f030001;
        public static final int fittable1024x600=0x7f030002;
        public static final int nonfittable=0x7f030003;
        public static final int nonfittable1024x600=0x7f030004;
        public static final int pop_win=0x7f030005;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
    }
}
