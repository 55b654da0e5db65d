/*
 * Holds integer ids for the engine's raw resources as compile-time constants, grouped in one
 * nested class so callers write EngineResources.RawResources.name. No methods exist: callers pass
 * these ints to whatever loads raw resources. As static final ints, the values are copied into
 * each class that uses them when it is compiled, so a changed value takes effect only after those
 * classes are also recompiled.
 */
package com.elvaren.android.engine;

/**
 * Raw resource ids of the engine module (read-only).
 */

public final class EngineResources {
	/**
	 * Constants are listed in alphabetical order of name and their values rise in the same order,
	 * so each name has its own distinct id.
	 */
	public static final class RawResources {
		public static final int a_14_texture03 = 0x7f0b0000;
		public static final int a_16_texture2_1224 = 0x7f0b0001;
		public static final int a_30_texture04 = 0x7f0b0002;
		public static final int art_h_light = 0x7f0b0003;
		public static final int bb_ss_frag = 0x7f0b0004;
		public static final int bb_ss_h_frag = 0x7f0b0005;
		public static final int bb_ss_h_vert = 0x7f0b0006;
		public static final int bb_ss_v_frag = 0x7f0b0007;
		public static final int bb_ss_v_vert = 0x7f0b0008;
		public static final int bb_ss_vert = 0x7f0b0009;
		public static final int bh_de_frag = 0x7f0b000a;
		public static final int bh_main_frag = 0x7f0b000b;
		public static final int bl_de_frag = 0x7f0b000c;
		public static final int bl_main_frag = 0x7f0b000d;
		public static final int bm_de_frag = 0x7f0b000e;
		public static final int bm_main_frag = 0x7f0b000f;
		public static final int bn_de_frag = 0x7f0b0010;
		public static final int bn_main_frag = 0x7f0b0011;
		public static final int bo_de_frag = 0x7f0b0012;
		public static final int bo_main_frag = 0x7f0b0013;
		public static final int brighteness_de_frag = 0x7f0b0014;
		public static final int brighteness_main_frag = 0x7f0b0015;
		public static final int bs_de_frag = 0x7f0b0016;
		public static final int bs_main_frag = 0x7f0b0017;
		public static final int bsl_de_frag = 0x7f0b0018;
		public static final int bsl_main_frag = 0x7f0b0019;
		public static final int bti_ss2_frag = 0x7f0b001a;
		public static final int bti_ss3_frag = 0x7f0b001b;
		public static final int bti_ss_frag = 0x7f0b001c;
		public static final int contrast_de_frag = 0x7f0b001d;
		public static final int contrast_main_frag = 0x7f0b001e;
		public static final int cs_de_frag = 0x7f0b001f;
		public static final int cs_main_frag = 0x7f0b0020;
		public static final int dacho_clut = 0x7f0b0021;
		public static final int de_frag = 0x7f0b0022;
		public static final int de_vert = 0x7f0b0023;
		public static final int ds_de_frag = 0x7f0b0024;
		public static final int ds_main_frag = 0x7f0b0025;
		public static final int eb_frag = 0x7f0b0026;
		public static final int exposure_de_frag = 0x7f0b0027;
		public static final int exposure_main_frag = 0x7f0b0028;
		public static final int fl_frag = 0x7f0b0029;
		public static final int gill = 0x7f0b002a;
		public static final int hs_de_frag = 0x7f0b002b;
		public static final int hs_main_frag = 0x7f0b002c;
		public static final int i10 = 0x7f0b002d;
		public static final int inkel = 0x7f0b002e;
		public static final int invert_main_frag = 0x7f0b002f;
		public static final int ip_de_frag = 0x7f0b0030;
		public static final int ip_main_frag = 0x7f0b0031;
		public static final int iris = 0x7f0b0032;
		public static final int jaejungim_4 = 0x7f0b0033;
		public static final int jessie = 0x7f0b0034;
		/**
		 * Values are not consecutive across the whole list: they jump from 0x7f0b0034 to
		 * 0x7f0b0049 here, so code must not derive one id from another by adding an offset.
		 */
		public static final int kabi_clut_before = 0x7f0b0049;
		public static final int ks_de_frag = 0x7f0b004a;
		public static final int ks_main_frag = 0x7f0b004b;
		public static final int lfts_frag = 0x7f0b004c;
		public static final int main_end_frag = 0x7f0b004d;
		public static final int main_end_vert = 0x7f0b004e;
		public static final int main_start_frag = 0x7f0b004f;
		public static final int main_start_vert = 0x7f0b0050;
		public static final int preview_vignette_de_frag = 0x7f0b0051;
		public static final int preview_vignette_main_frag = 0x7f0b0052;
		public static final int pureface = 0x7f0b0053;
		public static final int saturation_de_frag = 0x7f0b0054;
		public static final int saturation_main_frag = 0x7f0b0055;
		public static final int scc_main_frag = 0x7f0b0056;
		public static final int sg_main_frag = 0x7f0b0057;
		public static final int ss2_frag = 0x7f0b0058;
		public static final int ss3_frag = 0x7f0b0059;
		public static final int ss7_frag = 0x7f0b005a;
		public static final int ss8_frag = 0x7f0b005b;
		public static final int ss_de_frag = 0x7f0b005c;
		public static final int ss_frag = 0x7f0b005d;
		public static final int ss_main_frag = 0x7f0b005e;
		public static final int ssf_frag_body = 0x7f0b005f;
		public static final int ssf_frag_body_variable = 0x7f0b0060;
		public static final int ssf_frag_declaration = 0x7f0b0061;
		public static final int ssf_frag_head = 0x7f0b0062;
		public static final int ssf_vert_body = 0x7f0b0063;
		public static final int ssf_vert_body_variable = 0x7f0b0064;
		public static final int ssf_vert_declaration = 0x7f0b0065;
		public static final int ssf_vert_head = 0x7f0b0066;
		public static final int sts_frag = 0x7f0b0067;
		public static final int sts_vert = 0x7f0b0068;
		public static final int surubu_multiply_blend_480 = 0x7f0b0069;
		public static final int t_2_lighten = 0x7f0b006a;
		public static final int t_5_vinet = 0x7f0b006b;
		public static final int town_clut_before = 0x7f0b006c;
		public static final int tts_frag = 0x7f0b006d;
		public static final int ul_de_frag = 0x7f0b006e;
		public static final int ul_frag = 0x7f0b006f;
		public static final int ul_main_frag = 0x7f0b0070;
		public static final int vignette_de_frag = 0x7f0b0071;
		public static final int vignette_main_frag = 0x7f0b0072;
		public static final int vinnet_e_2 = 0x7f0b0073;
		public static final int vinnet_f_1 = 0x7f0b0074;
		public static final int vinnet_sutro_overlay = 0x7f0b0075;
	}
}
