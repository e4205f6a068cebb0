package com.ixvilia.jinzhuan;

public final class R {

  private R() {}

  public static final class array {
    public static final int crm_search_condition=0x7f030000;
    public static final int crm_search_lenvel=0x7f030001;
    public static final int crm_search_sex=0x7f030002;
    public static final int crm_trace=0x7f030003;
    public static final int intention=0x7f030004;
    public static final int intention_no_order=0x7f030005;

    public static final int progress=0x7f030006;

    private array() {}
  }
  public static final class attr {
    /**  圆进度条背景色
     */
    public static final int backColor=0x7f040043;
    /**  圆背景色宽度
     */
    public static final int backWidth=0x7f040044;
    public static final int maxHeight=0x7f040328;
    public static final int pager_scrollable=0x7f040391;
    public static final int wrap_height=0x7f04054b;
    /**  圆进度条颜色
     */
    public static final int progColor=0x7f0403b6;
    /**  圆进度条前景渐变色
     */
    public static final int progFirstColor=0x7f0403b7;
    /**  圆进度条背景渐变色
     */
    public static final int progStartColor=0x7f0403b8;
    /**  圆进度条宽度
     */
    public static final int progWidth=0x7f0403b9;
    /**  进度
     */
    public static final int progress=0x7f0403ba;

    private attr() {}
  }
  public static final class color {
    public static final int black=0x7f060021;
    public static final int black_50=0x7f06002e;
    public static final int blue=0x7f06002f;

    public static final int cc=0x7f06003c;
    public static final int ccccc=0x7f06003d;
    public static final int colorPrimary=0x7f060040;
    public static final int color_017bff=0x7f060041;
    public static final int color_132f720=0x7f060042;
    public static final int color_13d2b1=0x7f060043;
    public static final int color_142e6e=0x7f060044;
    public static final int color_18aa79=0x7f060045;
    public static final int color_20blue=0x7f060046;
    public static final int color_33=0x7f060047;
    public static final int color_3d=0x7f060048;
    public static final int color_4385f5=0x7f060049;
    public static final int color_50blue=0x7f06004a;
    public static final int color_58cde8=0x7f06004b;
    public static final int color_66=0x7f06004c;
    public static final int color_666_alpha25=0x7f06004d;
    public static final int color_7788b3=0x7f06004e;
    public static final int color_80666=0x7f06004f;
    public static final int color_99=0x7f060050;
    public static final int color_F0F0F0=0x7f060051;
    public static final int color_b22222=0x7f060052;
    public static final int color_black_2F2F2F=0x7f060053;
    public static final int color_blue=0x7f060054;
    public static final int color_deb5f9=0x7f060055;
    public static final int color_ee=0x7f060056;
    public static final int color_f3=0x7f060057;
    public static final int color_f4f6fe=0x7f060058;
    public static final int color_f5=0x7f060059;
    public static final int color_f5f7fe=0x7f06005a;
    public static final int color_fa376e=0x7f06005b;
    public static final int color_fe9e47=0x7f06005c;
    public static final int color_ff6464=0x7f06005d;
    public static final int color_ff6536=0x7f06005e;
    public static final int color_fff5eb=0x7f06005f;
    public static final int cyan=0x7f060060;

    public static final int divider=0x7f060094;
    public static final int green=0x7f06009b;
    public static final int light_blue_200=0x7f0600c2;

    public static final int point_name=0x7f06015a;
    public static final int point_status=0x7f06015b;
    public static final int possible_result_points=0x7f06015c;
    public static final int primary_dark_material_dark=0x7f06015d;
    public static final int primary_dark_material_light=0x7f06015e;
    public static final int primary_material_dark=0x7f06015f;
    public static final int primary_material_light=0x7f060160;
    public static final int primary_text_default_material_dark=0x7f060161;
    public static final int primary_text_default_material_light=0x7f060162;
    public static final int primary_text_disabled_material_dark=0x7f060163;
    public static final int primary_text_disabled_material_light=0x7f060164;
    public static final int progress_color_1=0x7f060165;
    public static final int progress_color_2=0x7f060166;
    public static final int purple=0x7f060167;
    public static final int purple_200=0x7f060168;
    public static final int purple_500=0x7f060169;
    public static final int purple_700=0x7f06016a;
    public static final int radar_golden=0x7f06016b;
    public static final int radar_golden_fan=0x7f06016c;
    public static final int radar_gray=0x7f06016d;
    public static final int red=0x7f06016f;
    public static final int result_image_border=0x7f060170;
    public static final int result_minor_text=0x7f060171;
    public static final int result_points=0x7f060172;
    public static final int result_text=0x7f060173;
    public static final int result_view=0x7f060174;
    public static final int ripple_material_dark=0x7f060175;
    public static final int ripple_material_light=0x7f060176;
    public static final int sbc_header_text=0x7f060177;
    public static final int sbc_header_view=0x7f060178;
    public static final int sbc_layout_view=0x7f060179;
    public static final int sbc_list_item=0x7f06017a;
    public static final int sbc_page_number_text=0x7f06017b;
    public static final int sbc_snippet_text=0x7f06017c;
    public static final int secondary_text_default_material_dark=0x7f06017d;
    public static final int secondary_text_default_material_light=0x7f06017e;
    public static final int secondary_text_disabled_material_dark=0x7f06017f;
    public static final int secondary_text_disabled_material_light=0x7f060180;
    public static final int share_text=0x7f060181;
    public static final int share_view=0x7f060182;
    public static final int status_text=0x7f060183;
    public static final int status_view=0x7f060184;
    public static final int switch_thumb_disabled_material_dark=0x7f060185;
    public static final int switch_thumb_disabled_material_light=0x7f060186;
    public static final int switch_thumb_normal_material_dark=0x7f060189;
    public static final int switch_thumb_normal_material_light=0x7f06018a;

    public static final int tab_color2=0x7f06018b;
    public static final int tab_color3=0x7f06018c;
    public static final int tabsLayoutTextColor=0x7f06018d;
    public static final int teal_200=0x7f06018e;
    public static final int teal_700=0x7f06018f;

    public static final int text_color_1=0x7f060192;
    public static final int text_color_2=0x7f060193;
    public static final int text_color_3=0x7f060194;
    public static final int text_color_4=0x7f060195;
    public static final int text_man=0x7f060196;
    public static final int text_woman=0x7f060197;
    public static final int tooltip_background_dark=0x7f060198;
    public static final int tooltip_background_light=0x7f060199;
    public static final int transparent=0x7f06019a;
    public static final int user_info=0x7f0601e5;
    public static final int viewfinder_frame=0x7f0601e7;
    public static final int viewfinder_laser=0x7f0601e8;
    public static final int viewfinder_mask=0x7f0601e9;
    public static final int white=0x7f0601eb;
    public static final int white_20=0x7f0601f8;
    public static final int white_alpha=0x7f0601f9;
    public static final int yellow=0x7f0601fa;

    private color() {}
  }
  public static final class dimen {
    public static final int dp_05=0x7f070092;
    public static final int dp_1=0x7f070093;
    public static final int dp_10=0x7f070094;
    public static final int dp_100=0x7f070095;
    public static final int dp_104=0x7f070096;
    public static final int dp_11=0x7f070097;
    public static final int dp_12=0x7f070098;
    public static final int dp_120=0x7f070099;
    public static final int dp_124=0x7f07009a;
    public static final int dp_125=0x7f07009b;
    public static final int dp_13=0x7f07009c;
    public static final int dp_14=0x7f07009d;
    public static final int dp_15=0x7f07009e;
    public static final int dp_150=0x7f07009f;
    public static final int dp_16=0x7f0700a0;
    public static final int dp_17=0x7f0700a1;
    public static final int dp_18=0x7f0700a2;
    public static final int dp_2=0x7f0700a3;
    public static final int dp_20=0x7f0700a4;
    public static final int dp_200=0x7f0700a5;
    public static final int dp_210=0x7f0700a6;
    public static final int dp_22=0x7f0700a7;
    public static final int dp_224=0x7f0700a8;
    public static final int dp_23=0x7f0700a9;
    public static final int dp_24=0x7f0700aa;
    public static final int dp_25=0x7f0700ab;
    public static final int dp_251=0x7f0700ac;
    public static final int dp_26=0x7f0700ad;
    public static final int dp_27=0x7f0700ae;
    public static final int dp_3=0x7f0700af;
    public static final int dp_30=0x7f0700b0;
    public static final int dp_300=0x7f0700b1;
    public static final int dp_32=0x7f0700b2;
    public static final int dp_350=0x7f0700b3;
    public static final int dp_37=0x7f0700b4;
    public static final int dp_4=0x7f0700b5;
    public static final int dp_40=0x7f0700b6;
    public static final int dp_44=0x7f0700b7;
    public static final int dp_45=0x7f0700b8;
    public static final int dp_46=0x7f0700b9;
    public static final int dp_48=0x7f0700ba;
    public static final int dp_49=0x7f0700bb;
    public static final int dp_5=0x7f0700bc;
    public static final int dp_50=0x7f0700bd;
    public static final int dp_54=0x7f0700be;
    public static final int dp_55=0x7f0700bf;
    public static final int dp_56=0x7f0700c0;
    public static final int dp_6=0x7f0700c1;
    public static final int dp_60=0x7f0700c2;
    public static final int dp_62=0x7f0700c3;
    public static final int dp_63=0x7f0700c4;
    public static final int dp_64=0x7f0700c5;
    public static final int dp_68=0x7f0700c6;
    public static final int dp_7=0x7f0700c7;
    public static final int dp_70=0x7f0700c8;
    public static final int dp_75=0x7f0700c9;
    public static final int dp_77=0x7f0700ca;
    public static final int dp_8=0x7f0700cb;
    public static final int dp_80=0x7f0700cc;
    public static final int dp_85=0x7f0700cd;
    public static final int dp_9=0x7f0700ce;
    public static final int dp_90=0x7f0700cf;
    public static final int sp_10=0x7f0702c9;
    public static final int sp_12=0x7f0702ca;
    public static final int sp_13=0x7f0702cb;
    public static final int sp_14=0x7f0702cc;
    public static final int sp_15=0x7f0702cd;
    public static final int sp_16=0x7f0702ce;
    public static final int sp_17=0x7f0702cf;
    public static final int sp_18=0x7f0702d0;
    public static final int sp_19=0x7f0702d1;
    public static final int sp_20=0x7f0702d2;
    public static final int sp_24=0x7f0702d3;
    public static final int sp_25=0x7f0702d4;
    public static final int sp_9=0x7f0702d5;

    private dimen() {}
  }
  public static final class drawable {
    public static final int bg_6_white=0x7f0800ae;
    public static final int bg_blue_corner=0x7f0800af;
    public static final int bg_button_danger=0x7f0800b1;
    public static final int bg_empty=0x7f0800b2;
    public static final int bg_error=0x7f0800b3;
    public static final int bg_msg_bubble_left=0x7f0800b4;
    public static final int bg_msg_bubble_right=0x7f0800b5;
    public static final int bg_selected_item=0x7f0800b8;
    public static final int bg_white_round_corner=0x7f0800ba;
    public static final int btn_bg_blue=0x7f0800bb;
    public static final int btn_bg_red=0x7f0800bc;
    public static final int circle_7d_r7=0x7f0800c7;
    public static final int circle_white_r7=0x7f0800c8;
    public static final int ic_action_left=0x7f0800d0;
    public static final int ic_back=0x7f0800d1;
    public static final int ic_collapse=0x7f0800d4;
    public static final int ic_default=0x7f0800d5;
    public static final int ic_default_avatar=0x7f0800d6;
    public static final int ic_edit=0x7f0800d7;
    public static final int ic_expand=0x7f0800d8;
    public static final int ic_launcher_background=0x7f0800da;
    public static final int ic_more_vert=0x7f0800dc;
    public static final int ic_pause=0x7f0800e1;
    public static final int ic_play=0x7f0800e2;
    public static final int imported_progress_main=0x7f0800e4;
    public static final int list_divider=0x7f0801da;
    public static final int mediation_btn_bg_creative=0x7f08028e;
    public static final int progressbar_bg=0x7f0802a6;
    public static final int shape_r15_top_white=0x7f0802b9;
    public static final int shape_upgrade=0x7f0802ba;
    public static final int switch_off_background=0x7f0802d1;
    public static final int switch_on_background=0x7f0802d2;
    public static final int switch_thumb=0x7f0802d3;
    public static final int tt_ad_cover_btn_begin_bg=0x7f0802d8;

    private drawable() {}
  }
  public static final class id {
    public static final int about_version=0x7f09001d;
    public static final int action=0x7f090040;
    public static final int actionLeft=0x7f090044;
    public static final int actionRight=0x7f090045;
    public static final int actionTitle=0x7f090046;
    public static final int actionbar=0x7f090059;
    public static final int ad_contentPanel=0x7f09005c;
    public static final int ad_title_creative_btn_layout=0x7f09005d;
    public static final int appIcon=0x7f090068;
    public static final int appName=0x7f090069;
    public static final int app_info=0x7f09006a;
    public static final int app_name=0x7f09006b;
    public static final int author_name=0x7f09006f;
    public static final int bannerImage=0x7f090075;
    public static final int btnCancel=0x7f09008e;
    public static final int btnConfirm=0x7f09008f;
    public static final int btnDelete=0x7f090090;
    public static final int btnSave=0x7f090091;
    public static final int btnStart=0x7f090092;
    public static final int btn_listitem_creative=0x7f090094;
    public static final int btn_listitem_remove=0x7f090095;
    public static final int btn_listitem_stop=0x7f090096;
    public static final int cancel=0x7f09009f;
    public static final int cardHuawei=0x7f0900a3;
    public static final int confirmTips=0x7f0900bb;
    public static final int confirmTitle=0x7f0900bc;
    public static final int ctLayout=0x7f0900cb;
    public static final int dialogTips=0x7f0900e1;
    public static final int dialogTitle=0x7f0900e2;
    public static final int etName=0x7f090101;
    public static final int etValue=0x7f090102;
    public static final int feed_container=0x7f090107;
    public static final int fl_content=0x7f090114;
    public static final int icon_source_layout=0x7f09012f;
    public static final int itemDownBandwidth=0x7f090140;
    public static final int itemDownContinuousLoss=0x7f090141;
    public static final int itemDownContinuousLossPacket=0x7f090142;
    public static final int itemDownDelay=0x7f090143;
    public static final int itemDownDelayShake=0x7f090144;
    public static final int itemDownRandomLoss=0x7f090145;
    public static final int itemImage=0x7f090146;
    public static final int itemNetworkProtocol=0x7f090147;
    public static final int itemUpBandwidth=0x7f090148;
    public static final int itemUpContinuousLoss=0x7f090149;
    public static final int itemUpContinuousLossPacket=0x7f09014a;
    public static final int itemUpDelay=0x7f09014b;
    public static final int itemUpDelayShake=0x7f09014c;
    public static final int itemUpRandomLoss=0x7f09014d;
    public static final int iv=0x7f09014f;
    public static final int ivAppIcon=0x7f090150;
    public static final int ivAvatar=0x7f090151;
    public static final int ivBack=0x7f090152;
    public static final int ivEdit=0x7f090153;
    public static final int ivExpand=0x7f090154;
    public static final int ivHelpCenter=0x7f090156;
    public static final int ivMore=0x7f090157;
    public static final int ivPlayPause=0x7f090158;
    public static final int iv_bg=0x7f09015a;
    public static final int iv_goto=0x7f09015c;
    public static final int iv_listitem_dislike=0x7f09015d;
    public static final int iv_listitem_dislike_layout=0x7f09015e;
    public static final int iv_listitem_icon=0x7f09015f;
    public static final int iv_listitem_image=0x7f090160;
    public static final int iv_listitem_image1=0x7f090161;
    public static final int iv_listitem_image2=0x7f090162;
    public static final int iv_listitem_image3=0x7f090163;
    public static final int iv_listitem_video=0x7f090164;
    public static final int iv_play=0x7f090166;
    public static final int layout_image_group=0x7f090401;
    public static final int left_action=0x7f090404;
    public static final int llConfig=0x7f09040f;
    public static final int llExit=0x7f090410;
    public static final int llLogout=0x7f090411;
    public static final int llSettings=0x7f090412;
    public static final int ll_function=0x7f090414;
    public static final int ll_layout=0x7f090415;
    public static final int ll_play=0x7f090416;
    public static final int ll_root=0x7f090417;
    public static final int loadTxt=0x7f090419;
    public static final int menu_delete=0x7f0904fa;
    public static final int menu_edit=0x7f0904fb;
    public static final int mine_message=0x7f0904ff;
    public static final int msg=0x7f09050a;
    public static final int ok=0x7f090538;
    public static final int packageName=0x7f090540;
    public static final int package_size=0x7f090541;
    public static final int page=0x7f090543;
    public static final int permissions_content=0x7f090550;
    public static final int permissions_url=0x7f090551;
    public static final int privacy_agreement=0x7f090557;
    public static final int privacy_policy=0x7f090558;
    public static final int progress=0x7f09055a;
    public static final int recyclerView=0x7f090565;
    public static final int rlAbout=0x7f09056c;
    public static final int rlClean=0x7f09056d;
    public static final int rlMessage=0x7f09056e;
    public static final int rlPrivacy=0x7f09056f;
    public static final int rlTop=0x7f090570;
    public static final int rl_name=0x7f090571;
    public static final int rootLayout=0x7f090573;
    public static final int rvTask=0x7f09057b;
    public static final int server_policy=0x7f090595;
    public static final int state=0x7f090605;
    public static final int switchControlFloat=0x7f09060e;
    public static final int switchInfoFloat=0x7f09060f;
    public static final int switchNetworkCapture=0x7f090610;
    public static final int switchThumbControl=0x7f090611;
    public static final int switchThumbInfo=0x7f090612;
    public static final int switchThumbNetwork=0x7f090613;
    public static final int tt_ad_logo=0x7f090648;
    public static final int tvAppName=0x7f090663;
    public static final int tvBottomInfo=0x7f090664;
    public static final int tvConfigDesc=0x7f090665;
    public static final int tvConfigName=0x7f090666;
    public static final int tvDD=0x7f090667;
    public static final int tvDelay=0x7f090668;
    public static final int tvDialogTitle=0x7f090669;
    public static final int tvHelpCenter=0x7f09066a;
    public static final int tvInfo=0x7f09066b;
    public static final int tvMM=0x7f09066c;
    public static final int tvNewConfig=0x7f09066d;
    public static final int tvParamName=0x7f09066e;
    public static final int tvParamValue=0x7f09066f;
    public static final int tvPhoneNum=0x7f090670;
    public static final int tvStatus=0x7f090671;
    public static final int tvTitle=0x7f090672;
    public static final int tv_content=0x7f090678;
    public static final int tv_listitem_ad_desc=0x7f09067b;
    public static final int tv_listitem_ad_source=0x7f09067c;
    public static final int tv_listitem_ad_title=0x7f09067d;
    public static final int tv_name=0x7f09067e;
    public static final int tv_source_desc_layout=0x7f090681;
    public static final int tv_status=0x7f090682;
    public static final int tv_time=0x7f090684;
    public static final int tv_title=0x7f090685;
    public static final int tv_type=0x7f090686;
    public static final int tv_update=0x7f090687;
    public static final int tv_version=0x7f090688;
    public static final int versionName=0x7f09069b;
    public static final int version_name=0x7f09069c;
    public static final int view_05=0x7f0906a1;
    public static final int vp2=0x7f0906ad;
    public static final int webView=0x7f0906ae;

    private id() {}
  }
  public static final class layout {
    public static final int activity_about_us=0x7f0c001c;
    public static final int activity_app_list=0x7f0c001d;
    public static final int activity_config=0x7f0c001e;
    public static final int activity_contact=0x7f0c001f;
    public static final int activity_engine_toolbar=0x7f0c0020;
    public static final int activity_first=0x7f0c0021;
    public static final int activity_main=0x7f0c0022;
    public static final int activity_my_permiss=0x7f0c0023;
    public static final int activity_settings=0x7f0c0024;
    public static final int activity_splash=0x7f0c0025;
    public static final int activity_upgrade=0x7f0c0026;
    public static final int activity_webview=0x7f0c0027;
    public static final int base_dialog_loading_layout=0x7f0c0029;
    public static final int dialog_delete_file_layout=0x7f0c003a;
    public static final int dialog_param_edit=0x7f0c003b;
    public static final int float_window_control=0x7f0c003c;
    public static final int float_window_info=0x7f0c003d;
    public static final int fragment_class=0x7f0c003e;
    public static final int fragment_homepage=0x7f0c003f;
    public static final int fragment_item_home=0x7f0c0040;
    public static final int fragment_mine=0x7f0c0041;
    public static final int item_app=0x7f0c0042;
    public static final int item_banner=0x7f0c0043;
    public static final int item_config=0x7f0c0044;
    public static final int item_home_fragment=0x7f0c0047;
    public static final int item_my_permiss=0x7f0c0048;
    public static final int item_ocr_ensure=0x7f0c0049;
    public static final int item_trace=0x7f0c004a;
    public static final int layout_empty=0x7f0c010b;
    public static final int layout_engine_toolbar=0x7f0c010c;
    public static final int layout_error=0x7f0c010d;
    public static final int layout_loading=0x7f0c010e;
    public static final int mediation_listitem_ad_download_btn_layout=0x7f0c0155;
    public static final int mediation_listitem_ad_group_pic=0x7f0c0156;
    public static final int mediation_listitem_ad_icon_source_layout=0x7f0c0157;
    public static final int mediation_listitem_ad_large_pic=0x7f0c0158;
    public static final int mediation_listitem_ad_large_video=0x7f0c0159;
    public static final int mediation_listitem_ad_small_pic=0x7f0c015a;
    public static final int mediation_listitem_ad_title_creative_btn_layout=0x7f0c015b;
    public static final int mediation_listitem_ad_vertical_pic=0x7f0c015c;
    public static final int medium_pop_with_title=0x7f0c015d;
    public static final int permission_dialog_layout=0x7f0c018b;
    public static final int popup_menu_more=0x7f0c018c;

    private layout() {}
  }
  public static final class menu {
    public static final int menu_config_options=0x7f0d0000;

    private menu() {}
  }
  public static final class mipmap {
    public static final int bg_mine=0x7f0e0000;
    public static final int bg_upgrade=0x7f0e0001;
    public static final int collected=0x7f0e0002;
    public static final int delete2=0x7f0e0003;
    public static final int dislike_icon=0x7f0e0004;
    public static final int ic_app=0x7f0e0005;
    public static final int ic_app1=0x7f0e0006;
    public static final int ic_arrow_back_white=0x7f0e0007;
    public static final int ic_arrow_right=0x7f0e0008;
    public static final int ic_back=0x7f0e0009;
    public static final int ic_del=0x7f0e000a;
    public static final int ic_del_mobile=0x7f0e000b;
    public static final int ic_launcher=0x7f0e000c;
    public static final int ic_launcher_round=0x7f0e000d;
    public static final int ic_reset=0x7f0e000e;
    public static final int ic_tab_home_select=0x7f0e000f;
    public static final int ic_tab_home_unselect=0x7f0e0010;
    public static final int ic_tab_mine_select=0x7f0e0011;
    public static final int ic_tab_mine_unselect=0x7f0e0012;
    public static final int ic_tab_star_select=0x7f0e0013;
    public static final int ic_tab_star_unselect=0x7f0e0014;
    public static final int ic_update_close=0x7f0e0015;
    public static final int ic_upload_file=0x7f0e0016;
    public static final int ic_user=0x7f0e0017;
    public static final int ic_warn=0x7f0e0018;
    public static final int icon_about=0x7f0e001c;
    public static final int icon_addpic=0x7f0e001d;
    public static final int icon_avatar_def=0x7f0e001e;
    public static final int icon_clean=0x7f0e001f;
    public static final int icon_contact_us=0x7f0e0020;
    public static final int icon_delete=0x7f0e0021;
    public static final int icon_empty=0x7f0e0022;
    public static final int icon_header_man=0x7f0e0023;
    public static final int icon_header_woman=0x7f0e0024;
    public static final int icon_imported_progress=0x7f0e0025;
    public static final int icon_message=0x7f0e0026;
    public static final int icon_mine=0x7f0e0027;
    public static final int icon_no_recording=0x7f0e0028;
    public static final int icon_note=0x7f0e0029;
    public static final int icon_privacy=0x7f0e002a;
    public static final int nocollect=0x7f0e0032;
    public static final int search_ima=0x7f0e0033;
    public static final int tab_clean_select=0x7f0e0034;
    public static final int tab_clean_unselect=0x7f0e0035;
    public static final int tab_speech_select=0x7f0e0036;
    public static final int tab_speech_unselect=0x7f0e0037;

    private mipmap() {}
  }
  public static final class string {
    public static final int about_version=0x7f11001b;
    public static final int account=0x7f11001c;
    public static final int account_set=0x7f11001d;
    public static final int album=0x7f11001e;
    public static final int all=0x7f11001f;
    public static final int and=0x7f110020;
    public static final int app_name=0x7f110023;
    public static final int app_permission_settings=0x7f110024;
    public static final int audio=0x7f110026;
    public static final int available=0x7f110027;
    public static final int avatar=0x7f110028;
    public static final int call_out_duration=0x7f11002c;
    public static final int cancel=0x7f110030;
    public static final int chat_msg=0x7f110034;
    public static final int clean=0x7f110036;
    public static final int click_again_return_desktop=0x7f110038;
    public static final int close=0x7f110039;
    public static final int company=0x7f11003a;
    public static final int company_name=0x7f11003b;
    public static final int confirm_deletion=0x7f11003c;
    public static final int customer_service_center=0x7f11003d;
    public static final int degree_of_optimization=0x7f11003f;
    public static final int del=0x7f110040;
    public static final int delete=0x7f110041;
    public static final int delete_file_tips=0x7f110042;
    public static final int delete_repeat_file_tips=0x7f110043;
    public static final int edit=0x7f110055;
    public static final int email=0x7f110056;
    public static final int ensure=0x7f110057;
    public static final int exit_login=0x7f110059;
    public static final int expired_time=0x7f11005a;
    public static final int follow_the_system=0x7f11005e;
    public static final int foreground_service=0x7f11005f;
    public static final int help_center=0x7f110060;
    public static final int homepage=0x7f110062;
    public static final int image=0x7f110064;
    public static final int last_login_time=0x7f11008e;
    public static final int loading=0x7f110091;
    public static final int mail=0x7f110098;
    public static final int main_file_management=0x7f110099;
    public static final int mine_center=0x7f1100dd;
    public static final int mine_clean=0x7f1100de;
    public static final int mine_message=0x7f1100df;
    public static final int missed_calls=0x7f1100e0;
    public static final int name=0x7f110104;
    public static final int news_center=0x7f110115;
    public static final int nick_name=0x7f110116;
    public static final int nickname=0x7f110117;
    public static final int nothing=0x7f110119;
    public static final int optimize_encrypt=0x7f11011a;
    public static final int order=0x7f11011b;
    public static final int permission_context=0x7f110121;
    public static final int permission_settings=0x7f110122;
    public static final int personal_data=0x7f110123;
    public static final int personal_info=0x7f110124;
    public static final int please_agree_privacy_protocol=0x7f110125;
    public static final int please_input_login_account=0x7f110126;
    public static final int please_input_message=0x7f110127;
    public static final int price=0x7f110128;
    public static final int privacy_policy=0x7f110129;
    public static final int privacy_protocol=0x7f11012a;
    public static final int psw=0x7f11012b;
    public static final int remember_psw=0x7f11012c;
    public static final int running=0x7f11012e;
    public static final int save=0x7f11012f;
    public static final int send=0x7f110131;
    public static final int server_policy=0x7f110132;
    public static final int server_protocol=0x7f110133;
    public static final int settime=0x7f110134;
    public static final int sex=0x7f110135;
    public static final int system_config=0x7f11014b;
    public static final int system_tip=0x7f11014c;
    public static final int take_photo=0x7f11014d;
    public static final int un_install_tips=0x7f1101f9;
    public static final int upgrade_downloading=0x7f1101fa;
    public static final int upgrade_now=0x7f1101fb;
    public static final int version=0x7f1101fc;
    public static final int video=0x7f1101fd;

    private string() {}
  }
  public static final class style {
    public static final int AppTheme=0x7f12000b;
    public static final int CheckBox=0x7f1200ef;
    public static final int CustomDialogTheme=0x7f1200f0;
    public static final int DialogActivityTheme=0x7f1200f2;
    public static final int EditTextNoUnderline=0x7f120102;
    public static final int FiftiyBlack=0x7f120106;
    public static final int Purple24=0x7f120123;
    public static final int TSEighteen142e6e=0x7f12014e;
    public static final int TSEighteen33=0x7f12014f;
    public static final int TSEighteenBlack=0x7f120150;
    public static final int TSEighteenWhite=0x7f120151;
    public static final int TSFifteen132f720=0x7f120152;
    public static final int TSFifteen33=0x7f120153;
    public static final int TSFifteen999=0x7f120154;
    public static final int TSFifteenBlack=0x7f120155;
    public static final int TSFifteenPurple=0x7f120156;
    public static final int TSFifteenRed=0x7f120157;
    public static final int TSFifteenWhite=0x7f120158;
    public static final int TSFiftiyWhite=0x7f120159;
    public static final int TSFourteen999=0x7f12015a;
    public static final int TSFourteenBlack=0x7f12015b;
    public static final int TSFourteenWhite=0x7f12015c;
    public static final int TSNineWhite=0x7f12015d;
    public static final int TSNineteenBlack=0x7f12015e;
    public static final int TSSeventeenWhite=0x7f12015f;
    public static final int TSSixteenBlack=0x7f120160;
    public static final int TSTen132f720=0x7f120161;
    public static final int TSTen33=0x7f120162;
    public static final int TSTen7788b3=0x7f120163;
    public static final int TSTenBlack=0x7f120164;
    public static final int TSTenRed=0x7f120165;
    public static final int TSTenWhite=0x7f120166;
    public static final int TSThirteen132f720=0x7f120167;
    public static final int TSThirteen142e6e=0x7f120168;
    public static final int TSThirteen33=0x7f120169;
    public static final int TSThirteen4385f5=0x7f12016a;
    public static final int TSThirteen7788b3=0x7f12016b;
    public static final int TSThirteen999=0x7f12016c;
    public static final int TSThirteenBlack=0x7f12016d;
    public static final int TSThirteenWhite=0x7f12016e;
    public static final int TSTwelve132f720=0x7f12016f;
    public static final int TSTwelve142e6e=0x7f120170;
    public static final int TSTwelve33=0x7f120171;
    public static final int TSTwelve4385f5=0x7f120172;
    public static final int TSTwelve7788b3=0x7f120173;
    public static final int TSTwelve999=0x7f120174;
    public static final int TSTwelveBlack=0x7f120175;
    public static final int TSTwelveWhite=0x7f120176;
    public static final int TSTwentyBlack=0x7f120177;
    public static final int TSTwentyFour132f720=0x7f120178;
    public static final int TSTwentyPurple=0x7f120179;
    public static final int TSTwentyWhite=0x7f12017a;
    public static final int ThirtyWhite=0x7f12025f;
    public static final int customDialog=0x7f120335;
    public static final int dialog_style=0x7f120336;

    private style() {}
  }
  public static final class styleable {
    public static final int[] CircularProgressView={
      0x7f040043, 0x7f040044, 0x7f0403b6, 0x7f0403b7,
      0x7f0403b8, 0x7f0403b9, 0x7f0403ba
    };
    public static final int CircularProgressView_backColor=0;
    public static final int CircularProgressView_backWidth=1;
    public static final int CircularProgressView_progColor=2;
    public static final int CircularProgressView_progFirstColor=3;
    public static final int CircularProgressView_progStartColor=4;
    public static final int CircularProgressView_progWidth=5;
    public static final int CircularProgressView_progress=6;
    public static final int[] FixedViewPager={
      0x7f040391, 0x7f04054b
    };
    public static final int FixedViewPager_pager_scrollable=0;
    public static final int FixedViewPager_wrap_height=1;
    public static final int[] MaxHeightRecyclerView={
      0x7f040328
    };
    public static final int MaxHeightRecyclerView_maxHeight=0;

    private styleable() {}
  }
  public static final class xml {
    public static final int bd_file_paths=0x7f140000;
    public static final int file_provider_paths=0x7f140001;
    public static final int gdt_file_path=0x7f140003;
    public static final int mb_provider_paths=0x7f140005;
    public static final int network_config=0x7f140006;
    public static final int pangle_file_paths=0x7f140008;
    public static final int provider_paths=0x7f140009;
    public static final int sigmob_provider_paths=0x7f14000a;

    private xml() {}
  }
}
