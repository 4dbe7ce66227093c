/*
 * Shows one-time tooltip balloons from the Balloon library next to given views. Callers add a
 * BalloonProperties per tip and call show. buildAndShow skips each tip whose key PreferenceHelper
 * already holds as true, unless forced, then stores the key, builds and fills a Balloon, and pairs
 * it with its properties. One due tip is shown directly. Several are chained so each appears when
 * the one before it is dismissed, starting with the first added. The static helpers read, set or
 * clear the same prefixed keys without building anything.
 */
package au.com.welriza.android.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import au.com.welriza.android.R;

import com.skydoves.balloon.ArrowOrientation;
import com.skydoves.balloon.Balloon;
import com.skydoves.balloon.BalloonAnimation;
import com.skydoves.balloon.BalloonHighlightAnimation;
import com.skydoves.balloon.OnBalloonClickListener;

import java.util.ArrayList;
import java.util.List;

public class BalloonTips {

    private ArrayList<Balloon> ballons = new ArrayList<>();
    /**
     * Tips in display order: buildAndShow walks this list front to back, and the relay chain keeps
     * that order on screen.
     */
    private ArrayList<BalloonProperties> ballonProperties = new ArrayList<>();
    private Context context;
    /**
     * Put before every tip id to form its preference key, both by BalloonProperties.setId and by
     * the static helpers, so callers of those helpers pass the bare id.
     */
    private static final String TIP_ID_PREFIX = "BALLON_TIPS_";
    private static final float ALPHA = 0.95f;
    private static final float CORNER_RADIUS = 25f;
    /**
     * Used only when a tip leaves its arrow size null; the corner radius and alpha above apply to
     * every balloon.
     */
    private static final int ARROW_SIZE = 25;

    public BalloonTips(Context context) {
        this.context = context;
    }

    public ArrayList<BalloonProperties> getBallonProperties() {
        return ballonProperties;
    }

    /**
     * A null list is tolerated by show, which then does nothing.
     */
    public void setBallonProperties(ArrayList<BalloonProperties> ballonProperties) {
        this.ballonProperties = ballonProperties;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The order in which tips are added is the order they appear when several are shown together.
     */
    public void addBallonProperties(BalloonProperties prop) {
        this.ballonProperties.add(prop);
    }

    /**
     * Respects tips already recorded as shown.
     */
    public void show() {
        show(false);
    }

    /**
     * With force true, tips already recorded as shown are built and shown again; with an empty or
     * null list nothing happens, not even the sound.
     */
    public void show(boolean force) {

        if ((this.ballonProperties != null) && (this.ballonProperties.size() > 0)) {
            buildAndShow(force);
        }
    }

    /**
     * Settings for one tip: anchor view, preference key, content and look. Fields not set keep the
     * defaults declared beside them, and Integer or Float fields left null leave the matching
     * builder or view setting alone in buildAndShow.
     */
    static public class BalloonProperties {
        public enum BalloonAlignment {
            TOP, BOTTOM, CENTER
        }

        public BalloonProperties(String id, View view) {
            setId(id);
            setView(view);
        }

        /**
         * String concatenation turns the null id into the text null, so every tip made with this
         * constructor shares one preference key, and once one of them is shown the others are
         * skipped unless forced.
         */
        public BalloonProperties(View view) {
            this(null, view);
        }

        public String getId() {
            return id;
        }

        /**
         * Stores the prefixed key, so getId never returns the id as passed; a tip counts as shown
         * when PreferenceHelper holds true under this key.
         */
        public void setId(String id) {
            this.id = TIP_ID_PREFIX + id;
        }

        private String id;

        public View getView() {
            return view;
        }

        public void setView(View view) {
            this.view = view;
        }

        /**
         * Anchor that the balloon is aligned to, or relayed onto, when shown.
         */
        private View view;

        public Integer getLayout() {
            return layout;
        }

        public void setLayout(Integer layout) {
            this.layout = layout;
        }

        /**
         * Defaults to the generic layout, so buildAndShow normally fills the heading, text and
         * buttons of that layout; the builder's own text is used only after setLayout(null).
         */
        private Integer layout = R.layout.balloon_tips_generic;

        public boolean getShowHeading() {
            return showHeading;
        }

        public void setShowHeading(boolean showHeading) {
            this.showHeading = showHeading;
        }

        /**
         * When false, the heading view is hidden and the view with id heading_replacement is shown
         * in its place.
         */
        private boolean showHeading = true;

        public CharSequence getHeading() {
            return heading;
        }

        public void setHeading(CharSequence heading) {
            this.heading = heading;
        }

        private CharSequence heading;

        public CharSequence getText() {
            return text;
        }

        public void setText(CharSequence text) {
            this.text = text;
        }

        private CharSequence text;

        public Float getTextSize() {
            return textSize;
        }

        public void setTextSize(Float textSize) {
            this.textSize = textSize;
        }

        /**
         * Applied to the text view of a layout-based balloon, or to the builder when there is no
         * layout.
         */
        private Float textSize;

        public BalloonAlignment getAlignment() {
            return alignment;
        }

        public void setAlignment(BalloonAlignment alignment) {
            this.alignment = alignment;
        }

        /**
         * Selects showAlignTop, showAlignBottom or showAtCenter on the anchor view, both for a
         * direct show and for a relay.
         */
        private BalloonAlignment alignment = BalloonAlignment.TOP;

        public int getxOffset() {
            return xOffset;
        }

        public void setxOffset(int xOffset) {
            this.xOffset = xOffset;
        }

        /**
         * Passed unchanged with the anchor view to the show or relay call.
         */
        private int xOffset = 0;

        public int getyOffset() {
            return yOffset;
        }

        public void setyOffset(int yOffset) {
            this.yOffset = yOffset;
        }

        private int yOffset = 0;

        public boolean getArrowVisible() {
            return arrowVisible;
        }

        public void setArrowVisible(boolean arrowVisible) {
            this.arrowVisible = arrowVisible;
        }

        /**
         * Visible arrows get the SHAKE highlight animation; hidden arrows switch to HEARTBEAT.
         */
        private boolean arrowVisible = true;

        public ArrowOrientation getArrowOrientation() {
            return arrowOrientation;
        }

        public void setArrowOrientation(ArrowOrientation arrowOrientation) {
            this.arrowOrientation = arrowOrientation;
        }

        private ArrowOrientation arrowOrientation = ArrowOrientation.TOP;

        public float getArrowPosition() {
            return arrowPosition;
        }

        public void setArrowPosition(float arrowPosition) {
            this.arrowPosition = arrowPosition;
        }

        /**
         * Passed to setArrowPosition; 0.5f puts the arrow halfway along the balloon edge.
         */
        private float arrowPosition = 0.5f;

        public Integer getArrowSize() {
            return arrowSize;
        }

        public void setArrowSize(Integer arrowSize) {
            this.arrowSize = arrowSize;
        }

        /**
         * Null means ARROW_SIZE is used.
         */
        private Integer arrowSize;

        public Integer getHeight() {
            return height;
        }

        public void setHeight(Integer height) {
            this.height = height;
        }

        /**
         * Set on the builder only when non-null.
         */
        private Integer height;

        public long getAutoDismissDuration() {
            return autoDismissDuration;
        }

        public void setAutoDismissDuration(long autoDismissDuration) {
            this.autoDismissDuration = autoDismissDuration;
        }

        /**
         * Milliseconds after which the balloon closes by itself; 60000L is one minute.
         */
        private long autoDismissDuration = 60000L;

        public LifecycleOwner getLifecycleOwner() {
            return lifecycleOwner;
        }

        public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
            this.lifecycleOwner = lifecycleOwner;
        }

        /**
         * Given to the builder only when non-null, tying the balloon to that lifecycle.
         */
        private LifecycleOwner lifecycleOwner;

        public CharSequence getNoActionText() {
            return noActionText;
        }

        public void setNoActionText(CharSequence noActionText) {
            this.noActionText = noActionText;
        }

        /**
         * Replaces the label of the no_action_button view when non-null; that button only
         * dismisses the balloon.
         */
        private CharSequence noActionText;

        public CharSequence getActionText() {
            return actionText;
        }

        public void setActionText(CharSequence actionText) {
            this.actionText = actionText;
        }

        /**
         * The action button appears only when this text is non-empty and an action class or
         * executor is set.
         */
        private CharSequence actionText;

        public Class getActionClass() {
            return actionClass;
        }

        public void setActionClass(Class actionClass) {
            this.actionClass = actionClass;
        }

        /**
         * Activity class started from the tip's context when the action button is pressed.
         */
        private Class actionClass;

        public BalloonTipActionExecutor getActionExecutor() {
            return actionExecutor;
        }

        public void setActionExecutor(BalloonTipActionExecutor actionExecutor) {
            this.actionExecutor = actionExecutor;
        }

        private BalloonTipActionExecutor actionExecutor;
    }

    /**
     * Callback run by the action button after the balloon is dismissed and after any action
     * activity is started; buildAndShow calls it with no arguments.
     */
    public interface BalloonTipActionExecutor {
        void executeAction(Object... args);
    }

    /**
     * Works in two phases. The loop builds a balloon for every tip that is due, and then a single
     * direct show, with relays for the rest, puts them on screen, followed by one DING sound. With
     * due tips A, B and C, C is relayed from B, B from A, and A is shown, so they appear in the
     * order A, B, C as each is dismissed.
     */
    protected void buildAndShow(boolean force) {
        List<BalloonAndProperties> balPropList = new ArrayList<>();

        for (BalloonProperties balloonProperties : getBallonProperties()) {
            // Skips a tip whose key already reads true, unless forced.
            if (!force && PreferenceHelper.instance().getBoolean(getContext(),
                    balloonProperties.getId())) {
                continue;
            }

            // The key is stored before the balloon is built or shown, so the tip counts as shown
            // even if showing it later fails.
            PreferenceHelper.instance().set(context, balloonProperties.getId(), true);

            Balloon.Builder balloonBuilder = new Balloon.Builder(getContext());

            balloonBuilder
                    .setCornerRadius(CORNER_RADIUS)
                    .setAlpha(ALPHA)
                    .setAutoDismissDuration(balloonProperties.getAutoDismissDuration())
                    .setBalloonAnimation(BalloonAnimation.OVERSHOOT)
                    .setBackgroundColor(ContextCompat.getColor(getContext(), R.color.balloon_tip_background));

            if (balloonProperties.getLifecycleOwner() != null) {
                balloonBuilder.setLifecycleOwner(balloonProperties.getLifecycleOwner());
            }

            if (balloonProperties.getArrowVisible()) {
                balloonBuilder.setIsVisibleArrow(true);
                if (balloonProperties.getArrowSize() != null) {
                    balloonBuilder.setArrowSize(balloonProperties.getArrowSize());
                }
                else {
                    balloonBuilder.setArrowSize(ARROW_SIZE);
                }

                balloonBuilder.setArrowOrientation(balloonProperties.getArrowOrientation());
                balloonBuilder.setArrowPosition(balloonProperties.getArrowPosition());
                balloonBuilder.setBalloonHighlightAnimation(BalloonHighlightAnimation.SHAKE);
            }
            else {
                balloonBuilder.setIsVisibleArrow(false);
                balloonBuilder.setBalloonHighlightAnimation(BalloonHighlightAnimation.HEARTBEAT);
            }

            if (balloonProperties.getHeight() != null) {
                balloonBuilder.setHeight(balloonProperties.getHeight());
            }

            // With a layout, the content comes from the views filled in below. setText and
            // setTextSize on the builder are used only when the layout was set to null.
            if (balloonProperties.getLayout() != null) {
                balloonBuilder.setLayout(balloonProperties.getLayout().intValue());
            }
            else {
                balloonBuilder.setText(balloonProperties.getText());
                if (balloonProperties.getTextSize() != null) {
                    balloonBuilder.setTextSize(balloonProperties.getTextSize());
                }
            }

            final Balloon balloon = balloonBuilder.build();
            ballons.add(balloon);

            // Content views are looked up only for layout-based balloons; a lookup that finds no
            // view leaves that part of the layout as it is.
            if (balloonProperties.getLayout() != null) {
                View contentView = balloon.getContentView();

                if (contentView != null) {
                    TextView heading = (TextView) contentView.findViewById(R.id.heading);
                    TextView headingReplacement = (TextView) contentView.findViewById(R.id.heading_replacement);
                    TextView text = (TextView) contentView.findViewById(R.id.text);

                    if (heading != null) {
                        if (balloonProperties.getShowHeading()) {
                            // An empty heading keeps whatever text the layout already holds, but
                            // the heading is still made visible.
                            if (!TextUtils.isEmpty(balloonProperties.getHeading())) {
                                heading.setText(balloonProperties.getHeading());
                            }

                            heading.setVisibility(View.VISIBLE);
                            headingReplacement.setVisibility(View.GONE);
                        }
                        else {
                            heading.setVisibility(View.GONE);
                            headingReplacement.setVisibility(View.VISIBLE);
                        }
                    }

                    if (text != null) {
                        text.setText(balloonProperties.getText());
                        if (balloonProperties.getTextSize() != null) {
                            text.setTextSize(balloonProperties.getTextSize().floatValue());
                        }
                    }
                }

                TextView actionButton = (TextView) contentView.findViewById(R.id.action_button);
                TextView noActionButton = (TextView) contentView.findViewById(R.id.no_action_button);

                if (actionButton != null) {
                    if ((balloonProperties.getActionClass() != null || balloonProperties.getActionExecutor() != null) && !TextUtils.isEmpty(balloonProperties.getActionText())) {
                        actionButton.setVisibility(View.VISIBLE);
                        actionButton.setText(balloonProperties.getActionText());
                        // The balloon is dismissed first, so the tip is gone before the action
                        // runs; when both are set, the activity starts before the executor runs.
                        actionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                balloon.dismiss();
                                if (balloonProperties.getActionClass() != null) {
                                    Intent intent = new Intent();
                                    // REORDER_TO_FRONT brings an existing instance of the activity
                                    // forward instead of creating another when one is already in
                                    // the task.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    intent.setClass(getContext(), balloonProperties.getActionClass());
                                    getContext().startActivity(intent);
                                }

                                if (balloonProperties.getActionExecutor() != null) {
                                    balloonProperties.getActionExecutor().executeAction();
                                }
                            }
                        });
                    }
                    else {
                        // Without an action and its text, the button is hidden, leaving only the
                        // no-action button.
                        actionButton.setVisibility(View.GONE);
                    }
                }

                if (noActionButton != null) {
                    if (balloonProperties.getNoActionText() != null) {
                        noActionButton.setText(balloonProperties.getNoActionText());
                    }

                    // Its listener is set even when no label is given, in which case the layout's
                    // own text stays.
                    noActionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            balloon.dismiss();
                        }
                    });
                }
            }

            // Tapping the balloon body also dismisses it, which for chained tips brings up the
            // next one.
            balloon.setOnBalloonClickListener(new OnBalloonClickListener() {
                @Override
                public void onBalloonClick(View it) {
                    balloon.dismiss();
                }
            });

            balPropList.add(new BalloonAndProperties(balloon, balloonProperties));
        }

        // No tip was due: nothing is shown and no sound plays.
        if (balPropList.isEmpty()) {
            return;
        }

        if (balPropList.size() == 1) {
            BalloonAndProperties balloonAndProperties = balPropList.get(0);
            Balloon balloon = balloonAndProperties.getBalloon();
            BalloonProperties properties = balloonAndProperties.getBalloonProperties();

            switch (balloonAndProperties.getBalloonProperties().getAlignment()) {
                case TOP:
                    balloon.showAlignTop(properties.getView(), properties.getxOffset(), properties.getyOffset());
                    break;
                case BOTTOM:
                    balloon.showAlignBottom(properties.getView(), properties.getxOffset(), properties.getyOffset());
                    break;
                case CENTER:
                    balloon.showAtCenter(properties.getView(), properties.getxOffset(), properties.getyOffset());
                    break;
                default:
                    balloon.showAlignTop(properties.getView(), properties.getxOffset(), properties.getyOffset());
                    break;
            }

            // The sound plays only when SoundPoolManager returns an instance, which is asked for
            // once to check and once to play.
            if (SoundPoolManager.getInstance(getContext()) != null) {
                SoundPoolManager.getInstance(getContext()).play(SoundPoolManager.Sound.DING);
            }

            return;
        }

        // Walks from the last tip down to the second, registering each balloon as the relay of the
        // one before it and anchoring it with its own properties; after the loop, balloon and
        // properties refer to the first tip.
        Balloon destBalloon = null;
        Balloon balloon = null;
        BalloonProperties properties = null;
        for (int i = balPropList.size() - 1; i >= 0; i--) {
            balloon = balPropList.get(i).getBalloon();
            properties = balPropList.get(i).getBalloonProperties();

            if (i > 0) {
                destBalloon = balPropList.get(i - 1).getBalloon();

                if (properties.getAlignment() == BalloonProperties.BalloonAlignment.TOP) {
                    destBalloon.relayShowAlignTop(balloon, properties.getView(), properties.getxOffset(), properties.getyOffset());
                }
                else if (properties.getAlignment() == BalloonProperties.BalloonAlignment.BOTTOM) {
                    destBalloon.relayShowAlignBottom(balloon, properties.getView(), properties.getxOffset(), properties.getyOffset());
                }
                else if (properties.getAlignment() == BalloonProperties.BalloonAlignment.CENTER) {
                    destBalloon.relayShowAtCenter(balloon, properties.getView(), properties.getxOffset(), properties.getyOffset());
                }
                else {
                    destBalloon.relayShowAlignTop(balloon, properties.getView(), properties.getxOffset(), properties.getyOffset());
                }
            }
        }

        // The list has at least two entries here, so properties is set and the first tip is shown,
        // starting the chain.
        if (properties != null) {
            if (properties.getAlignment() == BalloonProperties.BalloonAlignment.TOP) {
                balloon.showAlignTop(properties.getView(), properties.getxOffset(), properties.getyOffset());
            }
            else if (properties.getAlignment() == BalloonProperties.BalloonAlignment.BOTTOM) {
                balloon.showAlignBottom(properties.getView(), properties.getxOffset(), properties.getyOffset());
            }
            else if (properties.getAlignment() == BalloonProperties.BalloonAlignment.CENTER) {
                balloon.showAtCenter(properties.getView(), properties.getxOffset(), properties.getyOffset());
            }
            else {
                balloon.showAlignTop(properties.getView(), properties.getxOffset(), properties.getyOffset());
            }
        }

        if (SoundPoolManager.getInstance(getContext()) != null) {
            SoundPoolManager.getInstance(getContext()).play(SoundPoolManager.Sound.DING);
        }
    }

    /**
     * Pairs a built balloon with the tip that produced it, so the showing phase can read the
     * anchor, alignment and offsets.
     */
    public static class BalloonAndProperties {
        Balloon balloon;

        public Balloon getBalloon() {
            return balloon;
        }

        public void setBalloon(Balloon balloon) {
            this.balloon = balloon;
        }

        public BalloonProperties getBalloonProperties() {
            return balloonProperties;
        }

        public void setBalloonProperties(BalloonProperties balloonProperties) {
            this.balloonProperties = balloonProperties;
        }

        BalloonProperties balloonProperties;

        public BalloonAndProperties(Balloon balloon, BalloonProperties balloonProperties) {
            this.balloon = balloon;
            this.balloonProperties = balloonProperties;
        }
    }

    /**
     * Passes the prefix that every tip key starts with to PreferenceHelper.removeAll, so tips
     * recorded here or by setTipDisplayed can be cleared together.
     */
    public static void resetTips(Context context) {
        PreferenceHelper.instance().removeAll(context, TIP_ID_PREFIX);
    }

    /**
     * Takes the bare id and adds the prefix itself, matching the key that setId builds.
     */
    public static boolean isTipDisplayed(Context context, String id) {
        return PreferenceHelper.instance().getBoolean(context, TIP_ID_PREFIX + id);
    }

    /**
     * Marks a tip as shown ahead of time, so a later show without force skips it.
     */
    public static void setTipDisplayed(Context context, String id) {
        PreferenceHelper.instance().set(context, TIP_ID_PREFIX + id, true);
    }
}
