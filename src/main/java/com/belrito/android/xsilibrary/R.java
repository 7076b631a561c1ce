package com.belrito.android.xsilibrary;

public final class R {
	public static final class attr {
			public static final int tr_direction = 0x7f010155;
		
			public static final int tr_color = 0x7f010156;
		}
	public static final class drawable {
			public static final int ic_launcher = 0x7f020150;
		}
	public static final class id {
			public static final int up = 0x7f0f0034;
			public static final int left = 0x7f0f0065;
			public static final int right = 0x7f0f0066;
			public static final int down = 0x7f0f0081;
		}
	public static final class string {
			public static final int default_xsi_version = 0x7f0803b5;
			public static final int default_imrn_url = 0x7f0803af;
			public static final int default_newcall_url = 0x7f0803b0;
			public static final int default_profile_logintoken = 0x7f0803b1;
			public static final int default_profile_url = 0x7f0803b2;
			public static final int default_services_url = 0x7f0803b3;
			public static final int default_user_path = 0x7f0803b4;
			public static final int default_actions_path = 0x7f0803a8;
			public static final int default_basic_calllog_url = 0x7f0803a9;
			public static final int default_calls_url = 0x7f0803aa;
			public static final int default_device_url = 0x7f0803ab;
			public static final int default_directories_url = 0x7f0803ac;
			public static final int default_enhanced_calllog_url = 0x7f0803ad;
			public static final int default_group_path = 0x7f0803ae;
		
			public static final int app_name = 0x7f08002e;
		}
	public static final class style {
			public static final int AppTheme = 0x7f0a00ac;
		}
	public static final class styleable {
				public static final int[] TriangleView = {
					0x7f010155, 0x7f010156
				};
				public static final int TriangleView_tr_color = 1;
				public static final int TriangleView_tr_direction = 0;
		}
}
