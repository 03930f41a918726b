package com.dalmevo;

public final class R {
    public static final class color {
        public static final int custom_dialog_bg=0x7f060000;
        /** 标题颜色
         */
        public static final int custom_dialog_title=0x7f060001;
        public static final int splitline_title=0x7f060002;
        /** 内容颜色
         */
        public static final int custom_dialog_message=0x7f060003;
        public static final int splitline_bottom=0x7f060004;
        /** 按钮颜色
         */
        public static final int custom_dialog_button=0x7f060005;
    }
    public static final class dimen {
        /** Default screen margins, per the Android Design guidelines.
         */
        public static final int activity_horizontal_margin=0x7f070000;
        public static final int activity_vertical_margin=0x7f070001;
    }
    public static final class drawable {
        public static final int arrow=0x7f02001a;
        public static final int button_normal=0x7f020041;
        public static final int button_press=0x7f020042;
        public static final int custom_date_bg=0x7f020064;
        public static final int custom_dialog_bg=0x7f020065;
        public static final int custom_dialog_button=0x7f020066;
        public static final int custom_toast_bg=0x7f020067;
        public static final int ic_launcher=0x7f0200af;
        public static final int selector_button=0x7f020137;
        public static final int wheel_bg=0x7f020216;
        public static final int wheel_val=0x7f020218;
    }
    public static final class id {
        /** 取消
         */
        public static final int cancel=0x7f0c0223;
        public static final int splitline=0x7f0c0225;
        public static final int viewlinear=0x7f0c0226;
        public static final int message=0x7f0c0222;
        /** 按钮
         */
        public static final int determine=0x7f0c0224;
        public static final int splitline_left=0x7f0c0227;
        public static final int clear=0x7f0c0228;
        public static final int splitline_right=0x7f0c0229;
        public static final int title=0x7f0c0053;
        /** custom_layout_date.xml
         */
        public static final int year=0x7f0c022a;
        public static final int month=0x7f0c022b;
        public static final int day=0x7f0c022c;
        /** custom_toast_01.xml
         */
        public static final int promptText=0x7f0c022d;
        public static final int toastTextInfo=0x7f0c022e;
        /** hyjx_listview_head
         */
        public static final int head_contentLayout=0x7f0c024d;
        public static final int head_arrowImageView=0x7f0c024e;
        public static final int head_progressBar=0x7f0c024f;
        public static final int head_tipsTextView=0x7f0c0250;
        public static final int head_lastUpdatedTextView=0x7f0c0251;
        /** hyjx_listview_footer.xml
         */
        public static final int load_more_view=0x7f0c024a;
        public static final int load_more_tv=0x7f0c024b;
        public static final int loading_layout=0x7f0c024c;
    }
    public static final class layout {
        public static final int activity_main=0x7f03004a;
        /** 自定义dialog
         */
        public static final int custom_dailog_01=0x7f03005f;
        public static final int custom_dailog_02=0x7f030060;
        public static final int custom_dailog_selectdate=0x7f030061;
        public static final int custom_layout_date=0x7f030062;
        public static final int custom_progress_win8=0x7f030063;
        public static final int custom_toast_01=0x7f030064;
        /** listview
         */
        public static final int hyjx_listview_footer=0x7f03006f;
        public static final int hyjx_listview_head=0x7f030070;
    }
    public static final class string {
        public static final int action_settings=0x7f080001;
        public static final int hello_world=0x7f080002;
        public static final int app_name=0x7f080000;
        /** 自定义dialog
         */
        public static final int tiptitle=0x7f080003;
        public static final int tipcontent=0x7f080004;
        public static final int determine=0x7f080005;
        public static final int cancel=0x7f080006;
        public static final int clear=0x7f080007;
        public static final int hyjx_loadMore=0x7f080008;
        public static final int hyjx_loading=0x7f080009;
    }
    public static final class style {
        /** Base application theme.
         */
        public static final int AppBaseTheme=0x7f090000;
        /** Application theme.
         */
        public static final int AppTheme=0x7f090001;
        public static final int Dialog=0x7f090002;
    }
}
