/*
 * Builds the app's custom views from attribute sets and checks measured sizes, color filters,
 * private fields or parcelled state. AspectRatioImageView gets a 200x100 drawable and is measured
 * with explicit specs, first alone and then under an ancestor whose id its ratioParent names.
 * TintableImageView, SlidingPanel with its SavedState, and DelayedAnimationStarter each get a
 * focused check of one behavior.
 */
package com.mivorio.dev624199.app677722;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcel;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
  private final Context context = RuntimeEnvironment.getApplication();

  private AspectRatioImageView ratioView(String mode, String ratioX) {
    // By default the ratio is taken against the ancestor with android's content id.
    return ratioView(mode, ratioX, "@android:id/content");
  }

  private AspectRatioImageView ratioView(String mode, String ratioX, String ratioParent) {
    Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.ratioMode, mode)
        .addAttribute(R.attr.ratioParent, ratioParent)
        .addAttribute(R.attr.ratioX, ratioX);
    AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
    GradientDrawable drawable = new GradientDrawable();
    // setSize gives the drawable an intrinsic size of 200x100, and every expected size below
    // follows from this 2:1 ratio.
    drawable.setSize(200, 100);
    view.setImageDrawable(drawable);
    return view;
  }

  private static void measure(View view, int width, int widthMode, int height, int heightMode) {
    view.measure(MeasureSpec.makeMeasureSpec(width, widthMode),
        MeasureSpec.makeMeasureSpec(height, heightMode));
  }

  @Test
  public void aspectRatioImageViewKeepsTheDrawablesRatio() {
    AspectRatioImageView width = ratioView("width", "1.0");
    // Width is fixed at 300 and height is free, so the height is 300 / 2 = 150.
    measure(width, 300, MeasureSpec.EXACTLY, 0, MeasureSpec.UNSPECIFIED);
    assertEquals(300, width.getMeasuredWidth());
    assertEquals(150, width.getMeasuredHeight());

    AspectRatioImageView height = ratioView("height", "1.0");
    // Height is fixed at 100 and width is free, so the width is 100 * 2 = 200.
    measure(height, 0, MeasureSpec.UNSPECIFIED, 100, MeasureSpec.EXACTLY);
    assertEquals(200, height.getMeasuredWidth());
    assertEquals(100, height.getMeasuredHeight());

    AspectRatioImageView both = ratioView("width|height", "1.0");
    // With both modes and at most 300 each way, width decides: 300 wide gives 150 high, which fits
    // under the 300 limit.
    measure(both, 300, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST);
    assertEquals(300, both.getMeasuredWidth());
    assertEquals(150, both.getMeasuredHeight());
  }

  @Test
  public void aspectRatioImageViewIsLimitedByTheRatioOfItsAncestor() {
    FrameLayout ancestor = new FrameLayout(context);
    ancestor.setId(android.R.id.content);
    // The ancestor is never measured or laid out, so its 400 of width can only come from these
    // layout params.
    ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
    FrameLayout parent = new FrameLayout(context);
    ancestor.addView(parent);
    AspectRatioImageView view = ratioView("width", "0.5");
    parent.addView(view);
    // The exact 300 asked for is cut to the ancestor's limit of 200, so the height is 100.
    measure(view, 300, MeasureSpec.EXACTLY, 0, MeasureSpec.UNSPECIFIED);
    // 400 * 0.5 = 200 of width gives a height of 100 for a 200x100 drawable.
    assertEquals(100, view.getMeasuredHeight());

    // With no ancestor of that ID in a window, the walk ends at the window and keeps the spec's sizes.
    AspectRatioImageView unmatched = ratioView("width", "0.5", "@android:id/list");
    // Setting it as an activity's content puts it in a real window with no ancestor carrying the
    // list id.
    Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(unmatched);
    measure(unmatched, 300, MeasureSpec.EXACTLY, 0, MeasureSpec.UNSPECIFIED);
    // The 300 of width is kept, so the height is 300 / 2 = 150.
    assertEquals(150, unmatched.getMeasuredHeight());
  }

  @Test
  public void tintableImageViewTintsPerState() {
    TintableImageView view = new TintableImageView(context, Robolectric.buildAttributeSet()
        .addAttribute(R.attr.tint, "@android:color/primary_text_dark").build());
    // The same color state list the view was tinted with, used to look up the color expected for
    // each drawable state.
    ColorStateList list = context.getResources().getColorStateList(android.R.color.primary_text_dark, null);
    int enabled = list.getColorForState(view.getDrawableState(), 0);
    // The comparison relies on PorterDuffColorFilter comparing by color and mode.
    assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    // Disabling changes the drawable state, and the filter is expected to follow it without any
    // other call.
    view.setEnabled(false);
    int disabled = list.getColorForState(view.getDrawableState(), 0);
    assertNotEquals(enabled, disabled);
    assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
  }

  @Test
  public void tintableImageViewTakesAnInlineColorAndClearsANullTint() {
    TintableImageView view = new TintableImageView(context, Robolectric.buildAttributeSet()
        .addAttribute(R.attr.tint, "#ff0000").build());
    // The inline hex becomes opaque red, 0xffff0000.
    assertEquals(new PorterDuffColorFilter(0xffff0000, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    // A resource of 0 with a null tint is expected to clear both the image and the filter.
    TintableImageView.setImageResourceWithTint(view, 0, null);
    assertNull(view.getDrawable());
    assertNull(view.getColorFilter());
  }

  /**
   * getDeclaredField looks only in the owner's own class, not its superclasses, and setAccessible
   * lets private fields be read.
   */
  private static Object field(Object owner, String name) throws Exception {
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  @Test
  public void slidingPanelIsBuiltWithItsAttributes() throws Exception {
    SlidingPanel panel = new SlidingPanel(context, Robolectric.buildAttributeSet()
        .addAttribute(R.attr.duration, "500").build());
    // duration must be an int field, because the boxed Integer 500 is compared with equals.
    assertEquals(500, field(panel, "duration"));
    assertNotNull(field(panel, "fadeAnimation"));
    SlidingPanel plain = new SlidingPanel(context, Robolectric.buildAttributeSet().build());
    // With no duration attribute the panel is expected to fall back to 300.
    assertEquals(300, field(plain, "duration"));

    // The listener is called directly with a null animation, so its end handler must not use its
    // argument.
    panel.animationListener.onAnimationEnd(null);
    assertEquals(View.GONE, panel.getVisibility());
  }

  @Test
  public void slidingPanelSavedStateSurvivesAParcel() {
    Parcel in = Parcel.obtain();
    // Writes the parcel in the order SavedState reads it: the base state first, then the int
    // value.
    new View.BaseSavedState(View.BaseSavedState.EMPTY_STATE).writeToParcel(in, 0);
    in.writeInt(7);
    // Rewinds to the start so createFromParcel reads what was just written.
    in.setDataPosition(0);
    SlidingPanel.SavedState state = SlidingPanel.SavedState.CREATOR.createFromParcel(in);
    assertEquals(7, state.value);
    state.value = 9;
    Parcel out = Parcel.obtain();
    // Round trip: the changed value must be written back after the base state and then read as 9.
    state.writeToParcel(out, 0);
    out.setDataPosition(0);
    assertEquals(9, SlidingPanel.SavedState.CREATOR.createFromParcel(out).value);
  }

  @Test
  public void delayedAnimationStarterSkipsAGoneView() {
    View view = new View(context);
    Animation animation = new AlphaAnimation(0f, 1f);
    DelayedAnimationStarter starter = new DelayedAnimationStarter(view, animation);
    view.setVisibility(View.GONE);
    // On a GONE view, run is expected to start nothing.
    starter.run();
    assertNull(view.getAnimation());
    view.setVisibility(View.INVISIBLE);
    // The same starter runs again once the view is only INVISIBLE, and this time it sets this
    // exact animation on the view.
    starter.run();
    assertSame(animation, view.getAnimation());
  }
}
