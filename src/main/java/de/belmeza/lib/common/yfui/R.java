package de.belmeza.lib.common.yfui;

/**
 * Defines the key resources that is specific to the yfui-library.
 */
public final class R {
    private R(){}

    public static final class attr {
        public static int cir_fontColor = 2130968815;
        public static int cir_fontFamily = 2130968816;
        public static int cir_itemBkgColor = 2130968817;
        public static int cir_itemBorderColor = 2130968818;
        public static int cir_itemBorderThickness = 2130968819;
        public static int cir_itemCornerRadius = 2130968820;
        public static int cir_itemInnerPadding = 2130968821;
        public static int cir_number_of_items = 2130968822;
        public static int cir_outerTopBottomPadding = 2130968823;
        public static int cir_paddingBetweenItems = 2130968824;
        public static int cir_paddingLeftOrRight = 2130968825;
        public static int yfvAbsoluteSize = 2130970307;
        public static int yfvAnimationStep = 2130970308;
        public static int yfvContentGravity = 2130970309;
        public static int yfvDimensionsCount = 2130970310;
        public static int yfvElementsColor = 2130970311;
        public static int yfvElementsCount = 2130970312;
        public static int yfvElementsGap = 2130970313;
        public static int yfvElementsSize = 2130970314;
        public static int yfvInfinityMoving = 2130970315;
        public static int yfvPartsCount = 2130970316;
        public static int yfvRotationLineShift = 2130970317;
        public static int yfvTimeTick = 2130970318;

        private attr(){}
    }

    public static final class styleable {
        public static int BouncingPointsProgress_yfvAnimationStep = 0;
        public static int BouncingPointsProgress_yfvContentGravity = 1;
        public static int BouncingPointsProgress_yfvElementsColor = 2;
        public static int BouncingPointsProgress_yfvElementsCount = 3;
        public static int BouncingPointsProgress_yfvElementsGap = 4;
        public static int BouncingPointsProgress_yfvElementsSize = 5;
        public static int BouncingPointsProgress_yfvInfinityMoving = 6;
        public static int[] BouncingPointsProgress = {
                attr.yfvAnimationStep,
                attr.yfvContentGravity,
                attr.yfvElementsColor,
                attr.yfvElementsCount,
                attr.yfvElementsGap,
                attr.yfvElementsSize,
                attr.yfvInfinityMoving
        };

        public static int CharsInRectangles_cir_fontColor = 0;
        public static int CharsInRectangles_cir_fontFamily = 1;
        public static int CharsInRectangles_cir_itemBkgColor = 2;
        public static int CharsInRectangles_cir_itemBorderColor = 3;
        public static int CharsInRectangles_cir_itemBorderThickness = 4;
        public static int CharsInRectangles_cir_itemCornerRadius = 5;
        public static int CharsInRectangles_cir_itemInnerPadding = 6;
        public static int CharsInRectangles_cir_number_of_items = 7;
        public static int CharsInRectangles_cir_outerTopBottomPadding = 8;
        public static int CharsInRectangles_cir_paddingBetweenItems = 9;
        public static int CharsInRectangles_cir_paddingLeftOrRight = 10;
        public static int[] CharsInRectangles = {
                attr.cir_fontColor,
                attr.cir_fontFamily,
                attr.cir_itemBkgColor,
                attr.cir_itemBorderColor,
                attr.cir_itemBorderThickness,
                attr.cir_itemCornerRadius,
                attr.cir_itemInnerPadding,
                attr.cir_number_of_items,
                attr.cir_outerTopBottomPadding,
                attr.cir_paddingBetweenItems,
                attr.cir_paddingLeftOrRight
        };

        public static int StarSkyProgress_yfvAbsoluteSize = 0;
        public static int StarSkyProgress_yfvDimensionsCount = 1;
        public static int StarSkyProgress_yfvElementsColor = 2;
        public static int StarSkyProgress_yfvElementsCount = 3;
        public static int StarSkyProgress_yfvElementsGap = 4;
        public static int StarSkyProgress_yfvPartsCount = 5;
        public static int StarSkyProgress_yfvRotationLineShift = 6;
        public static int StarSkyProgress_yfvTimeTick = 7;
        public static int[] StarSkyProgress = {
                attr.yfvAbsoluteSize,
                attr.yfvDimensionsCount,
                attr.yfvElementsColor,
                attr.yfvElementsCount,
                attr.yfvElementsGap,
                attr.yfvPartsCount,
                attr.yfvRotationLineShift,
                attr.yfvTimeTick,
        };

        private styleable(){}
    }

}
