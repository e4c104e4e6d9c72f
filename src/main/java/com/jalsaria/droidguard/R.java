package com.jalsaria.droidguard;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class dimen {
        public static final int channelview_fontsize=0x7f050000;
    }
    public static final class string {
        public static final int Text_Snapshot_Failed=0x7f060002;
        public static final int Text_Snapshot_No_Image=0x7f060000;
        public static final int Text_Snapshot_Success=0x7f060001;
        public static final int Text_err_msg_1=0x7f060003;
        public static final int Text_err_msg_10=0x7f06000c;
        public static final int Text_err_msg_11=0x7f06000d;
        public static final int Text_err_msg_12=0x7f06000e;
        public static final int Text_err_msg_13=0x7f06000f;
        public static final int Text_err_msg_14=0x7f060010;
        public static final int Text_err_msg_2=0x7f060004;
        public static final int Text_err_msg_3=0x7f060005;
        public static final int Text_err_msg_4=0x7f060006;
        public static final int Text_err_msg_5=0x7f060007;
        public static final int Text_err_msg_6=0x7f060008;
        public static final int Text_err_msg_7=0x7f060009;
        public static final int Text_err_msg_8=0x7f06000a;
        public static final int Text_err_msg_9=0x7f06000b;
    }
}
