/*
 * Shows one character as an image view that flips through a numbered run of flap drawables and
 * settles on the frame for that character. The char constructor turns the uppercased character
 * into a final frame number, builds an AnimationDrawable from frames 1 up to that number, sets it
 * as the background and schedules a Handler callback that later stops it and shows only the final
 * frame. Callers must call startAnimation to play the frames, but the stop timer starts at
 * construction whatever they do. The offset field links setUpAnimation, the delayed callback and
 * getOffset.
 */
package com.mivivio.helpers;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mivivio.nctd.R;

/**
 * Each instance holds one character, and the final frame number in offset decides both how many
 * frames play and which frame stays visible at the end.
 */
public class SplitFlapView extends ImageView {

    /**
     * Fixed part of the stop delay in milliseconds; the constructor adds ten milliseconds per
     * frame number on top of it.
     */
    private static final int ANIMATION_DURATION = 2000; // 2 secs animation

    /**
     * Frame numbers are 1-based because getResourceId has no case for 0; a space, and any
     * character not matched in setUpAnimation, ends on frame 1.
     */
    private static final int OFFSET_SPACE = 1;
    /**
     * Letters are five frames apart starting here, so A ends on frame 6 and Z on 6 + 25 * 5 = 131.
     */
    private static final int OFFSET_LETTERS = 6;

    /**
     * Comma and period continue the five-frame spacing after Z: 131 + 5 = 136 and 136 + 5 = 141.
     */
    private static final int OFFSET_COMMA = 136;
    private static final int OFFSET_PERIOD = 141;
    private static final int OFFSET_NUMBERS = 146;
    /**
     * Digits 1 to 9 take frames 146 to 186, and zero is placed after nine at 146 + 45 = 191, not
     * before one.
     */
    private static final int OFFSET_ZERO = OFFSET_NUMBERS + 45;


    /**
     * Assigned only in the char constructor; the three standard constructors leave it unset, so
     * startAnimation expects an instance built with a character.
     */
    private AnimationDrawable animation;
    /**
     * Final frame number chosen by setUpAnimation; it is also the frame count and the input to the
     * stop delay.
     */
    private int offset;
    /**
     * Stored as given and only returned by getLine; nothing in this class reads it otherwise.
     */
    private int line;
    /**
     * Kept so onMeasure and the delayed callback can load resources and drawables after
     * construction.
     */
    private Context context;

    /**
     * Standard view constructors only store the context; they set no character, frames or stop
     * timer.
     */
    public SplitFlapView(Context context) {
        super(context);
        this.context = context;
    }

    public SplitFlapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public SplitFlapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Builds the flap for one character: uppercases it so lowercase letters reach the letter
     * frames, loads the frame sequence, sets it as the background, gives the view equal weight in
     * a horizontal LinearLayout, and arms the timer that swaps in the final frame. Non-letters
     * pass through toUpperCase unchanged.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public SplitFlapView(final Context context, char c, int line) {
        super(context);
        this.context = context;

        // The drawable must exist before setUpAnimation runs, because that method appends frames
        // to it.
        animation = new AnimationDrawable();
        this.line = line;

        c = Character.toUpperCase(c);
        // Sets offset as a side effect; the stop delay below is computed from offset, so this call
        // must come first.
        setUpAnimation(c);

        // setBackground exists only from Jelly Bean on, so older platforms fall back to the
        // deprecated setBackgroundDrawable, which does the same job.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(this.animation);
        } else {
            setBackgroundDrawable(this.animation);
        }

        // Wrap-content size with weight 1 lets a horizontal LinearLayout split its width evenly
        // among the flaps of a row.
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.weight = 1;
        setLayoutParams(layoutParams);

        // Once the flaps have run, stop the animation and show the final flap
        Handler handler = new Handler();
        // new Handler() binds to the looper of the thread running the constructor, so the view
        // should be built on the UI thread for the callback to touch it there. The delay grows
        // with the frame number, for example 'A' waits 6 * 10 + 2000 = 2060 ms and '0' waits 191 *
        // 10 + 2000 = 3910 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // An AnimationDrawable loops by default unless set to one-shot, which this code
                // never does, so it keeps cycling until stopped here.
                animation.stop();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Replaces the multi-frame background with a fresh drawable for frame offset,
                    // so the last flap stays in view after the animation ends.
                    setBackground(
                            ContextCompat.getDrawable(
                                    context,
                                    getResourceId(offset)));
                } else {
                    setBackgroundDrawable(
                            ContextCompat.getDrawable(
                                    context,
                                    getResourceId(offset)));
                }
            }

        }, (offset * 10) + ANIMATION_DURATION);
    }

    /**
     * Ignores the measure mode and the content size: the width is whatever size the parent's spec
     * carries, and the height is a fixed dimension resource.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Under an UNSPECIFIED spec this size may be 0, and the width would then be 0.
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int height = context.getResources().getDimensionPixelSize(R.dimen.split_flap_height);
        // onMeasure must call setMeasuredDimension; super.onMeasure is skipped because both sizes
        // are set here.
        this.setMeasuredDimension(parentWidth, height);
    }

    /**
     * Returns the line number passed to the char constructor, or 0 for views built any other way.
     */
    public int getLine() {
        return line;
    }

    /**
     * Plays the frames added in setUpAnimation. The stop timer was armed in the constructor, so a
     * late call shortens the visible run, and a call after the timer has fired restarts the frames
     * over the final background.
     */
    public void startAnimation() {
        animation.start();
    }

    /**
     * Final frame number for this view's character, for example 21 for 'D' (6 + 3 * 5).
     */
    public int getOffset() {
        return offset;
    }


    /**
     * Maps a 1-based frame number to its drawable resource through one case per frame from 1 to
     * 195. setUpAnimation never asks for more than 191, the frame for '0'.
     */
    private static int getResourceId(int offset) {
        // Stays 0 for any number outside 1 to 195, and 0 is not a valid drawable id for
        // ContextCompat.getDrawable.
        int id = 0;
        switch (offset) {
            case 1:
                id = R.drawable.split_flap_001;
                break;
            case 2:
                id = R.drawable.split_flap_002;
                break;
            case 3:
                id = R.drawable.split_flap_003;
                break;
            case 4:
                id = R.drawable.split_flap_004;
                break;
            case 5:
                id = R.drawable.split_flap_005;
                break;
            case 6:
                id = R.drawable.split_flap_006;
                break;
            case 7:
                id = R.drawable.split_flap_007;
                break;
            case 8:
                id = R.drawable.split_flap_008;
                break;
            case 9:
                id = R.drawable.split_flap_009;
                break;
            case 10:
                id = R.drawable.split_flap_010;
                break;
            case 11:
                id = R.drawable.split_flap_011;
                break;
            case 12:
                id = R.drawable.split_flap_012;
                break;
            case 13:
                id = R.drawable.split_flap_013;
                break;
            case 14:
                id = R.drawable.split_flap_014;
                break;
            case 15:
                id = R.drawable.split_flap_015;
                break;
            case 16:
                id = R.drawable.split_flap_016;
                break;
            case 17:
                id = R.drawable.split_flap_017;
                break;
            case 18:
                id = R.drawable.split_flap_018;
                break;
            case 19:
                id = R.drawable.split_flap_019;
                break;
            case 20:
                id = R.drawable.split_flap_020;
                break;
            case 21:
                id = R.drawable.split_flap_021;
                break;
            case 22:
                id = R.drawable.split_flap_022;
                break;
            case 23:
                id = R.drawable.split_flap_023;
                break;
            case 24:
                id = R.drawable.split_flap_024;
                break;
            case 25:
                id = R.drawable.split_flap_025;
                break;
            case 26:
                id = R.drawable.split_flap_026;
                break;
            case 27:
                id = R.drawable.split_flap_027;
                break;
            case 28:
                id = R.drawable.split_flap_028;
                break;
            case 29:
                id = R.drawable.split_flap_029;
                break;
            case 30:
                id = R.drawable.split_flap_030;
                break;
            case 31:
                id = R.drawable.split_flap_031;
                break;
            case 32:
                id = R.drawable.split_flap_032;
                break;
            case 33:
                id = R.drawable.split_flap_033;
                break;
            case 34:
                id = R.drawable.split_flap_034;
                break;
            case 35:
                id = R.drawable.split_flap_035;
                break;
            case 36:
                id = R.drawable.split_flap_036;
                break;
            case 37:
                id = R.drawable.split_flap_037;
                break;
            case 38:
                id = R.drawable.split_flap_038;
                break;
            case 39:
                id = R.drawable.split_flap_039;
                break;
            case 40:
                id = R.drawable.split_flap_040;
                break;
            case 41:
                id = R.drawable.split_flap_041;
                break;
            case 42:
                id = R.drawable.split_flap_042;
                break;
            case 43:
                id = R.drawable.split_flap_043;
                break;
            case 44:
                id = R.drawable.split_flap_044;
                break;
            case 45:
                id = R.drawable.split_flap_045;
                break;
            case 46:
                id = R.drawable.split_flap_046;
                break;
            case 47:
                id = R.drawable.split_flap_047;
                break;
            case 48:
                id = R.drawable.split_flap_048;
                break;
            case 49:
                id = R.drawable.split_flap_049;
                break;
            case 50:
                id = R.drawable.split_flap_050;
                break;
            case 51:
                id = R.drawable.split_flap_051;
                break;
            case 52:
                id = R.drawable.split_flap_052;
                break;
            case 53:
                id = R.drawable.split_flap_053;
                break;
            case 54:
                id = R.drawable.split_flap_054;
                break;
            case 55:
                id = R.drawable.split_flap_055;
                break;
            case 56:
                id = R.drawable.split_flap_056;
                break;
            case 57:
                id = R.drawable.split_flap_057;
                break;
            case 58:
                id = R.drawable.split_flap_058;
                break;
            case 59:
                id = R.drawable.split_flap_059;
                break;
            case 60:
                id = R.drawable.split_flap_060;
                break;
            case 61:
                id = R.drawable.split_flap_061;
                break;
            case 62:
                id = R.drawable.split_flap_062;
                break;
            case 63:
                id = R.drawable.split_flap_063;
                break;
            case 64:
                id = R.drawable.split_flap_064;
                break;
            case 65:
                id = R.drawable.split_flap_065;
                break;
            case 66:
                id = R.drawable.split_flap_066;
                break;
            case 67:
                id = R.drawable.split_flap_067;
                break;
            case 68:
                id = R.drawable.split_flap_068;
                break;
            case 69:
                id = R.drawable.split_flap_069;
                break;
            case 70:
                id = R.drawable.split_flap_070;
                break;
            case 71:
                id = R.drawable.split_flap_071;
                break;
            case 72:
                id = R.drawable.split_flap_072;
                break;
            case 73:
                id = R.drawable.split_flap_073;
                break;
            case 74:
                id = R.drawable.split_flap_074;
                break;
            case 75:
                id = R.drawable.split_flap_075;
                break;
            case 76:
                id = R.drawable.split_flap_076;
                break;
            case 77:
                id = R.drawable.split_flap_077;
                break;
            case 78:
                id = R.drawable.split_flap_078;
                break;
            case 79:
                id = R.drawable.split_flap_079;
                break;
            case 80:
                id = R.drawable.split_flap_080;
                break;
            case 81:
                id = R.drawable.split_flap_081;
                break;
            case 82:
                id = R.drawable.split_flap_082;
                break;
            case 83:
                id = R.drawable.split_flap_083;
                break;
            case 84:
                id = R.drawable.split_flap_084;
                break;
            case 85:
                id = R.drawable.split_flap_085;
                break;
            case 86:
                id = R.drawable.split_flap_086;
                break;
            case 87:
                id = R.drawable.split_flap_087;
                break;
            case 88:
                id = R.drawable.split_flap_088;
                break;
            case 89:
                id = R.drawable.split_flap_089;
                break;
            case 90:
                id = R.drawable.split_flap_090;
                break;
            case 91:
                id = R.drawable.split_flap_091;
                break;
            case 92:
                id = R.drawable.split_flap_092;
                break;
            case 93:
                id = R.drawable.split_flap_093;
                break;
            case 94:
                id = R.drawable.split_flap_094;
                break;
            case 95:
                id = R.drawable.split_flap_095;
                break;
            case 96:
                id = R.drawable.split_flap_096;
                break;
            case 97:
                id = R.drawable.split_flap_097;
                break;
            case 98:
                id = R.drawable.split_flap_098;
                break;
            case 99:
                id = R.drawable.split_flap_099;
                break;
            case 100:
                id = R.drawable.split_flap_100;
                break;
            case 101:
                id = R.drawable.split_flap_101;
                break;
            case 102:
                id = R.drawable.split_flap_102;
                break;
            case 103:
                id = R.drawable.split_flap_103;
                break;
            case 104:
                id = R.drawable.split_flap_104;
                break;
            case 105:
                id = R.drawable.split_flap_105;
                break;
            case 106:
                id = R.drawable.split_flap_106;
                break;
            case 107:
                id = R.drawable.split_flap_107;
                break;
            case 108:
                id = R.drawable.split_flap_108;
                break;
            case 109:
                id = R.drawable.split_flap_109;
                break;
            case 110:
                id = R.drawable.split_flap_110;
                break;
            case 111:
                id = R.drawable.split_flap_111;
                break;
            case 112:
                id = R.drawable.split_flap_112;
                break;
            case 113:
                id = R.drawable.split_flap_113;
                break;
            case 114:
                id = R.drawable.split_flap_114;
                break;
            case 115:
                id = R.drawable.split_flap_115;
                break;
            case 116:
                id = R.drawable.split_flap_116;
                break;
            case 117:
                id = R.drawable.split_flap_117;
                break;
            case 118:
                id = R.drawable.split_flap_118;
                break;
            case 119:
                id = R.drawable.split_flap_119;
                break;
            case 120:
                id = R.drawable.split_flap_120;
                break;
            case 121:
                id = R.drawable.split_flap_121;
                break;
            case 122:
                id = R.drawable.split_flap_122;
                break;
            case 123:
                id = R.drawable.split_flap_123;
                break;
            case 124:
                id = R.drawable.split_flap_124;
                break;
            case 125:
                id = R.drawable.split_flap_125;
                break;
            case 126:
                id = R.drawable.split_flap_126;
                break;
            case 127:
                id = R.drawable.split_flap_127;
                break;
            case 128:
                id = R.drawable.split_flap_128;
                break;
            case 129:
                id = R.drawable.split_flap_129;
                break;
            case 130:
                id = R.drawable.split_flap_130;
                break;
            case 131:
                id = R.drawable.split_flap_131;
                break;
            case 132:
                id = R.drawable.split_flap_132;
                break;
            case 133:
                id = R.drawable.split_flap_133;
                break;
            case 134:
                id = R.drawable.split_flap_134;
                break;
            case 135:
                id = R.drawable.split_flap_135;
                break;
            case 136:
                id = R.drawable.split_flap_136;
                break;
            case 137:
                id = R.drawable.split_flap_137;
                break;
            case 138:
                id = R.drawable.split_flap_138;
                break;
            case 139:
                id = R.drawable.split_flap_139;
                break;
            case 140:
                id = R.drawable.split_flap_140;
                break;
            case 141:
                id = R.drawable.split_flap_141;
                break;
            case 142:
                id = R.drawable.split_flap_142;
                break;
            case 143:
                id = R.drawable.split_flap_143;
                break;
            case 144:
                id = R.drawable.split_flap_144;
                break;
            case 145:
                id = R.drawable.split_flap_145;
                break;
            case 146:
                id = R.drawable.split_flap_146;
                break;
            case 147:
                id = R.drawable.split_flap_147;
                break;
            case 148:
                id = R.drawable.split_flap_148;
                break;
            case 149:
                id = R.drawable.split_flap_149;
                break;
            case 150:
                id = R.drawable.split_flap_150;
                break;
            case 151:
                id = R.drawable.split_flap_151;
                break;
            case 152:
                id = R.drawable.split_flap_152;
                break;
            case 153:
                id = R.drawable.split_flap_153;
                break;
            case 154:
                id = R.drawable.split_flap_154;
                break;
            case 155:
                id = R.drawable.split_flap_155;
                break;
            case 156:
                id = R.drawable.split_flap_156;
                break;
            case 157:
                id = R.drawable.split_flap_157;
                break;
            case 158:
                id = R.drawable.split_flap_158;
                break;
            case 159:
                id = R.drawable.split_flap_159;
                break;
            case 160:
                id = R.drawable.split_flap_160;
                break;
            case 161:
                id = R.drawable.split_flap_161;
                break;
            case 162:
                id = R.drawable.split_flap_162;
                break;
            case 163:
                id = R.drawable.split_flap_163;
                break;
            case 164:
                id = R.drawable.split_flap_164;
                break;
            case 165:
                id = R.drawable.split_flap_165;
                break;
            case 166:
                id = R.drawable.split_flap_166;
                break;
            case 167:
                id = R.drawable.split_flap_167;
                break;
            case 168:
                id = R.drawable.split_flap_168;
                break;
            case 169:
                id = R.drawable.split_flap_169;
                break;
            case 170:
                id = R.drawable.split_flap_170;
                break;
            case 171:
                id = R.drawable.split_flap_171;
                break;
            case 172:
                id = R.drawable.split_flap_172;
                break;
            case 173:
                id = R.drawable.split_flap_173;
                break;
            case 174:
                id = R.drawable.split_flap_174;
                break;
            case 175:
                id = R.drawable.split_flap_175;
                break;
            case 176:
                id = R.drawable.split_flap_176;
                break;
            case 177:
                id = R.drawable.split_flap_177;
                break;
            case 178:
                id = R.drawable.split_flap_178;
                break;
            case 179:
                id = R.drawable.split_flap_179;
                break;
            case 180:
                id = R.drawable.split_flap_180;
                break;
            case 181:
                id = R.drawable.split_flap_181;
                break;
            case 182:
                id = R.drawable.split_flap_182;
                break;
            case 183:
                id = R.drawable.split_flap_183;
                break;
            case 184:
                id = R.drawable.split_flap_184;
                break;
            case 185:
                id = R.drawable.split_flap_185;
                break;
            case 186:
                id = R.drawable.split_flap_186;
                break;
            case 187:
                id = R.drawable.split_flap_187;
                break;
            case 188:
                id = R.drawable.split_flap_188;
                break;
            case 189:
                id = R.drawable.split_flap_189;
                break;
            case 190:
                id = R.drawable.split_flap_190;
                break;
            case 191:
                id = R.drawable.split_flap_191;
                break;
            case 192:
                id = R.drawable.split_flap_192;
                break;
            case 193:
                id = R.drawable.split_flap_193;
                break;
            case 194:
                id = R.drawable.split_flap_194;
                break;
            case 195:
                id = R.drawable.split_flap_195;
                break;
        }
        // Returns the matching resource id, or 0 when no case matched.
        return id;
    }

    /**
     * Chooses the final frame number for the character and adds every frame from 1 up to it, so a
     * character's animation runs through all frames before its own. Calling it twice would add the
     * frames again to the same drawable.
     */
    private void setUpAnimation(char c) {

        // The default covers the space and any character not matched below, such as '!' or a
        // lowercase letter not uppercased first.
        this.offset = OFFSET_SPACE;

        if (c >= 'A' && c <= 'Z') {
            // Five frames per letter from frame 6, for example 'C' gives 6 + 2 * 5 = 16.
            this.offset = OFFSET_LETTERS + ((c - 'A') * 5);
        } else if (c == ',') {
            this.offset = OFFSET_COMMA;
        } else if (c == '.') {
            this.offset = OFFSET_PERIOD;
        } else if (c >= '1' && c <= '9') {
            // '1' is the base digit here, so '5' gives 146 + 4 * 5 = 166; '0' needs its own branch
            // because '0' - '1' would be negative.
            this.offset = OFFSET_NUMBERS + ((c - '1') * 5);
        } else if (c == '0') {
            // Zero comes after nine in the frame order, at 191.
            this.offset = OFFSET_ZERO;
        }

        // Per-frame display time in milliseconds, read from an integer resource, so the whole run
        // lasts offset times this value.
        int duration = getResources().getInteger(R.integer.split_flap_duration);

        // Starts at 1 and includes offset, so the frame count equals the frame number, for example
        // 6 frames for 'A'.
        for (int i = 1; i <= this.offset; i++) {
            // Each frame gets its own drawable instance; the same ids are loaded again for every
            // flap built.
            animation.addFrame(ContextCompat.getDrawable(context, getResourceId(i)), duration);
        }
    }
}
