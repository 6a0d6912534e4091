/*
 * Fixed lookup tables that pair named index constants with integer arrays, one array per group
 * such as AdsAttrs, ColorKeyboard or MapAttrs. Each constant named Group_attr is a position into
 * the array named Group, so it only means something when used with that array. Nothing here is
 * computed at runtime. Reordering, adding or removing an array element means the matching index
 * constants must be moved with it.
 */
package com.fensabex.anacode;

public final class StyleableIds {
	/**
	 * Holds both the index constants and the arrays they point into, for example
	 * Theme_backgroundDimAmount = 0 selects Theme[0] and no element of any other array.
	 */
	public static final class Styleable {

		/**
		 * AdsAttrs positions 0 to 2 cover every element of the three-element AdsAttrs array.
		 */
		public static final int AdsAttrs_adSize = 0;

		public static final int AdsAttrs_adSizes = 1;

		public static final int AdsAttrs_adUnitId = 2;

		/**
		 * These positions are declared out of numeric order, so the number, not the declaration
		 * order, decides which element is meant; together they span 0 to 11 for the twelve-element
		 * ColorKeyboardView array.
		 */
		public static final int ColorKeyboardView_keyBackground = 1;

		public static final int ColorKeyboardView_keyPreviewHeight = 7;

		public static final int ColorKeyboardView_keyPreviewLayout = 5;

		public static final int ColorKeyboardView_keyPreviewOffset = 6;

		public static final int ColorKeyboardView_keyTextColor = 4;

		public static final int ColorKeyboardView_keyTextSize = 2;

		public static final int ColorKeyboardView_keyboardViewStyle = 0;

		public static final int ColorKeyboardView_labelTextSize = 3;

		public static final int ColorKeyboardView_popupLayout = 9;

		public static final int ColorKeyboardView_shadowColor = 10;

		public static final int ColorKeyboardView_shadowRadius = 11;

		public static final int ColorKeyboardView_verticalCorrection = 8;

		/**
		 * ColorKeyboard positions 0 to 3 match the four elements of the ColorKeyboard array.
		 */
		public static final int ColorKeyboard_keyWidth = 0;

		public static final int ColorKeyboard_keyHeight = 1;

		public static final int ColorKeyboard_horizontalGap = 2;

		public static final int ColorKeyboard_verticalGap = 3;

		/**
		 * ColorKeyboard_Key positions run 0 to 12, one for each element of the thirteen-element
		 * ColorKeyboard_Key array.
		 */
		public static final int ColorKeyboard_Key_codes = 0;

		public static final int ColorKeyboard_Key_popupKeyboard = 1;

		public static final int ColorKeyboard_Key_popupCharacters = 2;

		public static final int ColorKeyboard_Key_keyEdgeFlags = 3;

		public static final int ColorKeyboard_Key_isModifier = 4;

		public static final int ColorKeyboard_Key_isSticky = 5;

		public static final int ColorKeyboard_Key_isRepeatable = 6;

		public static final int ColorKeyboard_Key_iconPreview = 7;

		public static final int ColorKeyboard_Key_keyOutputText = 8;

		public static final int ColorKeyboard_Key_keyLabel = 9;

		public static final int ColorKeyboard_Key_keyIcon = 10;

		public static final int ColorKeyboard_Key_background = 11;

		/**
		 * keyboardMode sits at position 12 here but at position 1 in ColorKeyboard_Row, and both
		 * positions hold the same value, 2130772000, in their arrays.
		 */
		public static final int ColorKeyboard_Key_keyboardMode = 12;

		public static final int ColorKeyboard_Row_rowEdgeFlags = 0;

		public static final int ColorKeyboard_Row_keyboardMode = 1;

		public static final int CustomWalletTheme_windowTransitionStyle = 0;

		public static final int FontSyntaxEditor_font_file = 0;

		public static final int LoadingImageView_imageAspectRatioAdjust = 0;

		public static final int LoadingImageView_imageAspectRatio = 1;

		public static final int LoadingImageView_circleCrop = 2;

		/**
		 * MapAttrs positions 0 to 15 fill the sixteen-element MapAttrs array.
		 */
		public static final int MapAttrs_mapType = 0;

		public static final int MapAttrs_cameraBearing = 1;

		public static final int MapAttrs_cameraTargetLat = 2;

		public static final int MapAttrs_cameraTargetLng = 3;

		public static final int MapAttrs_cameraTilt = 4;

		public static final int MapAttrs_cameraZoom = 5;

		public static final int MapAttrs_liteMode = 6;

		public static final int MapAttrs_uiCompass = 7;

		public static final int MapAttrs_uiRotateGestures = 8;

		public static final int MapAttrs_uiScrollGestures = 9;

		public static final int MapAttrs_uiTiltGestures = 10;

		public static final int MapAttrs_uiZoomControls = 11;

		public static final int MapAttrs_uiZoomGestures = 12;

		public static final int MapAttrs_useViewLifecycle = 13;

		public static final int MapAttrs_zOrderOnTop = 14;

		public static final int MapAttrs_uiMapToolbar = 15;

		public static final int Theme_backgroundDimAmount = 0;

		/**
		 * WalletFragmentOptions positions 0 to 3 match its four-element array.
		 */
		public static final int WalletFragmentOptions_appTheme = 0;

		public static final int WalletFragmentOptions_environment = 1;

		public static final int WalletFragmentOptions_fragmentStyle = 2;

		public static final int WalletFragmentOptions_fragmentMode = 3;

		/**
		 * WalletFragmentStyle positions 0 to 10 match its eleven-element array.
		 */
		public static final int WalletFragmentStyle_buyButtonHeight = 0;

		public static final int WalletFragmentStyle_buyButtonWidth = 1;

		public static final int WalletFragmentStyle_buyButtonText = 2;

		public static final int WalletFragmentStyle_buyButtonAppearance = 3;

		public static final int WalletFragmentStyle_maskedWalletDetailsTextAppearance = 4;

		public static final int WalletFragmentStyle_maskedWalletDetailsHeaderTextAppearance = 5;

		public static final int WalletFragmentStyle_maskedWalletDetailsBackground = 6;

		public static final int WalletFragmentStyle_maskedWalletDetailsButtonTextAppearance = 7;

		public static final int WalletFragmentStyle_maskedWalletDetailsButtonBackground = 8;

		public static final int WalletFragmentStyle_maskedWalletDetailsLogoTextColor = 9;

		public static final int WalletFragmentStyle_maskedWalletDetailsLogoImageType = 10;

		/**
		 * Each index constant must stay below the length of its group's array, or reading through
		 * it throws ArrayIndexOutOfBoundsException.
		 */
		public static final int[] AdsAttrs = { 2130771968, 2130771969,
				2130771970 };

		public static final int[] ColorKeyboard = { 2130771971, 2130771972,
				2130771973, 2130771974 };

		public static final int[] ColorKeyboardView = { 2130771975, 2130771976,
				2130771977, 2130771978, 2130771979, 2130771980, 2130771981,
				2130771982, 2130771983, 2130771984, 2130771985, 2130771986 };

		/**
		 * The last element, 2130772000, breaks the one-step sequence of the elements before it,
		 * and the same value is the second element of ColorKeyboard_Row, so both groups share that
		 * entry.
		 */
		public static final int[] ColorKeyboard_Key = { 2130771987, 2130771988,
				2130771989, 2130771990, 2130771991, 2130771992, 2130771993,
				2130771994, 2130771995, 2130771996, 2130771997, 2130771998,
				2130772000 };

		/**
		 * 2130771999 is the value skipped in ColorKeyboard_Key's sequence and is selected by
		 * ColorKeyboard_Row_rowEdgeFlags at position 0.
		 */
		public static final int[] ColorKeyboard_Row = { 2130771999, 2130772000 };

		/**
		 * CustomWalletTheme, FontSyntaxEditor and Theme each hold a single value, read at index 0
		 * by their only constant.
		 */
		public static final int[] CustomWalletTheme = { 2130772001 };

		public static final int[] FontSyntaxEditor = { 2130772002 };

		public static final int[] LoadingImageView = { 2130772003, 2130772004,
				2130772005 };

		public static final int[] MapAttrs = { 2130772006, 2130772007,
				2130772008, 2130772009, 2130772010, 2130772011, 2130772012,
				2130772013, 2130772014, 2130772015, 2130772016, 2130772017,
				2130772018, 2130772019, 2130772020, 2130772021 };

		public static final int[] Theme = { 2130772022 };

		public static final int[] WalletFragmentOptions = { 2130772023,
				2130772024, 2130772025, 2130772026 };

		public static final int[] WalletFragmentStyle = { 2130772027,
				2130772028, 2130772029, 2130772030, 2130772031, 2130772032,
				2130772033, 2130772034, 2130772035, 2130772036, 2130772037 };

	}
}
