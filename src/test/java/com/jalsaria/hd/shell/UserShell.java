package com.jalsaria.hd.shell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ShapeDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import com.google.android.gcm.GCMRegistrar;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import com.jalsaria.hd.droidguard.MainActivity;
import com.jalsaria.hd.views.CustomRelativeLayout;
import com.jalsaria.view.ChannelView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/**
 * Uses the app under Robolectric the way a person would: it starts the manifest's launcher
 * activity, follows the activities the app starts and finishes (with their results), and clicks,
 * types and reads what is on screen. The start command and the tests both drive the app through it.
 */
public class UserShell {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Integer> requestCodes = new ArrayList<>();
	private final Map<View, Bitmap> surfaces = new WeakHashMap<>();
	private final PrintStream out;
	private Toast lastToast;
	private int shots;

	public UserShell(PrintStream out) {
		this.out = out;
	}

	/** Starts the launcher activity of the manifest, as the home screen does. */
	public Activity start() {
		launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
		settle(500);
		return top();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	private void launch(Intent intent, int requestCode) {
		if (intent.getComponent() == null) {
			out.println("(opens outside the app: " + intent + ")");
			return;
		}
		if (toExisting(intent))
			return;
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			if (!stack.isEmpty())
				stack.get(stack.size() - 1).pause();
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
			if (!stack.isEmpty())
				stack.get(stack.size() - 1).stop();
			stack.add(c);
			requestCodes.add(requestCode);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper and the app's background threads for about ms milliseconds. */
	public void settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			follow();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	/**
	 * SINGLE_TOP hands the intent to the activity of that class on top (with CLEAR_TOP, to the one
	 * lower down, closing those above it) through onNewIntent, as Android does.
	 */
	private boolean toExisting(Intent intent) {
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0)
			return false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (!stack.get(i).get().getClass().getName().equals(intent.getComponent().getClassName()))
				continue;
			if (i < stack.size() - 1 && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0)
				return false;
			int last = stack.size() - 1;
			boolean onTop = i == last;
			for (int j = last; j > i; j--) {
				requestCodes.remove(j);
				ActivityController<? extends Activity> gone = stack.remove(j);
				(j == last ? gone.pause().stop() : gone).destroy();
			}
			if (!onTop)
				stack.get(i).restart();
			stack.get(i).newIntent(intent);
			if (!onTop)
				stack.get(i).resume();
			return true;
		}
		return false;
	}

	/** Follows what the app asked for: activities started and finished, services started. */
	private void follow() {
		Activity top = top();
		if (top == null)
			return;
		giveSurfaces(top.getWindow().getDecorView());
		ShadowActivity.IntentForResult forResult = shadowOf(top).peekNextStartedActivityForResult();
		Intent next = shadowOf(app).getNextStartedActivity();
		if (next != null) {
			int code = -1;
			if (forResult != null && forResult.intent == next) {
				shadowOf(top).getNextStartedActivityForResult();
				code = forResult.requestCode;
			}
			launch(next, code);
		} else if (top.isFinishing() && stack.size() > 1) {
			ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
			int code = requestCodes.remove(requestCodes.size() - 1);
			int result = shadowOf(top).getResultCode();
			Intent data = shadowOf(top).getResultIntent();
			done.pause().stop().destroy();
			ActivityController<? extends Activity> back = stack.get(stack.size() - 1);
			back.restart();
			if (code >= 0)
				shadowOf(back.get()).callOnActivityResult(code, result, data);
			back.resume();
		}
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null)
			runService(service);
	}

	@SuppressWarnings("unchecked")
	private void runService(Intent intent) {
		try {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(cls))
				Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Ends the session as the process end would: each connected window disconnects and
	 * MainActivity's timer stops. MainActivity.onDestroy ends the process, so it is not called.
	 */
	public void close() throws ReflectiveOperationException {
		Activity main = stack.get(0).get();
		for (int i = 1; i <= 4; i++) {
			CustomRelativeLayout window = main.findViewById(main.getResources().getIdentifier("display_windows" + i, "id", main.getPackageName()));
			if (window.getController() != null)
				window.disconnect();
		}
		settle(500);
		Field gc = MainActivity.class.getDeclaredField("timerForGC");
		gc.setAccessible(true);
		((Timer) gc.get(main)).cancel();
	}

	/** Lets the app and the devices work until done holds, for at most 20 s; says whether it holds. */
	public boolean waitFor(BooleanSupplier done) {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
			settle(100);
		return done.getAsBoolean();
	}

	/** The first view of class c in v's tree. */
	public static <T> T find(View v, Class<T> c) {
		if (c.isInstance(v))
			return c.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), c);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The dialog on top of the top activity, if one is showing. */
	public Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Context c = shown.get(i).getContext();
			while (!(c instanceof Activity) && c instanceof ContextWrapper)
				c = ((ContextWrapper) c).getBaseContext();
			if (shown.get(i).isShowing() && c == top())
				return shown.get(i);
		}
		return null;
	}

	private List<View> roots() {
		List<View> roots = new ArrayList<>();
		if (dialog() != null)
			roots.add(dialog().getWindow().getDecorView());
		if (top() != null)
			roots.add(top().getWindow().getDecorView());
		return roots;
	}

	/** Finds a visible view by id name, text or description, on the dialog first. */
	public View find(String label) {
		for (View root : roots()) {
			View v = find(root, label);
			if (v != null)
				return v;
		}
		return null;
	}

	private View find(View v, String label) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (label.equals(idName(v)) || label.equals(String.valueOf(text(v))))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), label);
				if (f != null)
					return f;
			}
		return null;
	}

	/** Finds the list row with this text and the list that holds it. */
	private boolean clickRow(View v, String label, boolean longClick) {
		if (v.getVisibility() != View.VISIBLE)
			return false;
		if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			Adapter a = list.getAdapter();
			for (int i = 0; a != null && i < a.getCount(); i++) {
				View row = a.getView(i, null, list);
				if (label.equals(String.valueOf(a.getItem(i))) || find(row, label) != null) {
					if (longClick)
						list.getOnItemLongClickListener().onItemLongClick(list, row, i, a.getItemId(i));
					else
						list.performItemClick(row, i, a.getItemId(i));
					return true;
				}
			}
		} else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (clickRow(((ViewGroup) v).getChildAt(i), label, longClick))
					return true;
		return false;
	}

	/** Taps a button, view or list row by its id name or text. */
	public void click(String label) {
		View v = find(label);
		if (v != null && !inList(v))
			v.performClick();
		else if (!clickRowOnScreen(label, false))
			throw new IllegalArgumentException("nothing on screen is called " + label);
		settle(300);
	}

	public void longClick(String label) {
		View v = find(label);
		if (v != null && !inList(v))
			v.performLongClick();
		else if (!clickRowOnScreen(label, true))
			throw new IllegalArgumentException("nothing on screen is called " + label);
		settle(300);
	}

	/** Presses a view, holds it for holdMs and lifts the finger, for buttons that act on press and release. */
	public void touch(String label, long holdMs) {
		View v = find(label);
		if (v == null)
			throw new IllegalArgumentException("nothing on screen is called " + label);
		long down = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		if (holdMs > 0)
			settle(holdMs);
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		settle(300);
	}

	/** Dispatches one touch event to v, a finger at each x, y pair, 10 ms after the previous one. */
	public static void touch(View v, int action, long down, float... xy) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int f = 0; f < props.length; f++) {
			props[f] = new MotionEvent.PointerProperties();
			props[f].id = f;
			coords[f] = new MotionEvent.PointerCoords();
			coords[f].x = xy[2 * f];
			coords[f].y = xy[2 * f + 1];
		}
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, props.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		SystemClock.sleep(10);
	}

	/** A quick horizontal swipe across v, between fractions of its width. */
	public void swipe(View v, float from, float to) {
		swipe(v, from, to, 0.5f);
	}

	/** The same across the view at fraction y of its height. */
	public void swipe(View v, float from, float to, float y) {
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i <= 4; i++)
			touch(v, i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, down,
					(from + (to - from) * i / 4) * v.getWidth(), y * v.getHeight());
		settle(300);
	}

	/** A finger held a second on v at fractions x, y of its size. */
	public void hold(View v, float x, float y) {
		long down = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, down, x * v.getWidth(), y * v.getHeight());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the finger stays down a second
		touch(v, MotionEvent.ACTION_UP, down, x * v.getWidth(), y * v.getHeight());
		settle(300);
	}

	/** Two fingers on a line through the view's middle, around x, spreading from one span to another. */
	public void pinch(View v, float x, float from, float to) {
		long down = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(v, MotionEvent.ACTION_DOWN, down, x - from / 2, y);
		for (int i = 0; i <= 4; i++) {
			float half = (from + (to - from) * i / 4) / 2;
			touch(v, i == 0 ? MotionEvent.ACTION_POINTER_DOWN | second : MotionEvent.ACTION_MOVE, down, x - half, y, x + half, y);
		}
		touch(v, MotionEvent.ACTION_POINTER_UP | second, down, x - to / 2, y, x + to / 2, y);
		touch(v, MotionEvent.ACTION_UP, down, x - to / 2, y);
		settle(300);
	}
	private static boolean inList(View v) {
		for (Object p = v.getParent(); p instanceof View; p = ((View) p).getParent())
			if (p instanceof AdapterView)
				return true;
		return false;
	}

	private boolean clickRowOnScreen(String label, boolean longClick) {
		for (View root : roots())
			if (clickRow(root, label, longClick))
				return true;
		return false;
	}

	/** Types into a text field, replacing what it held. */
	public void type(String label, String value) {
		View v = find(label);
		if (!(v instanceof TextView))
			throw new IllegalArgumentException("no text field " + label);
		((TextView) v).setText(value);
	}

	/**
	 * Long-presses a list row and drops it on a view, as a finger would drag it: the drop carries
	 * what the row's drag carries, its position as plain text.
	 */
	public void drag(String row, String target) {
		int position = rowPosition(row);
		longClick(row);
		View to = find(target);
		ClipData data = ClipData.newPlainText("item" + position, String.valueOf(position));
		to.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED)
				.setClipDescription(data.getDescription()).build());
		to.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setClipData(data)
				.setClipDescription(data.getDescription()).build());
		settle(300);
	}

	private int rowPosition(String label) {
		for (View root : roots()) {
			AdapterView<?> list = findList(root);
			for (int i = 0; list != null && i < list.getAdapter().getCount(); i++)
				if (find(list.getAdapter().getView(i, null, list), label) != null)
					return i;
		}
		throw new IllegalArgumentException("no list row " + label);
	}

	private static AdapterView<?> findList(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof AdapterView)
			return (AdapterView<?>) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				AdapterView<?> l = findList(((ViewGroup) v).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}

	/** The display turns off. */
	public void screenOff() {
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		settle(300);
	}

	/**
	 * Holds a QR code with this text in front of the camera of the screen on top: the first time,
	 * the preview surface appears (the window system's part), then the camera hands one NV21
	 * preview frame of the code to the preview callback the app set.
	 */
	public void showQr(String text) {
		Camera camera = null;
		try {
			for (Field f : top().getClass().getDeclaredFields())
				if (f.getType() == Camera.class) {
					f.setAccessible(true);
					camera = (Camera) f.get(top());
				}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		if (camera == null)
			throw new IllegalStateException("no camera open on " + top().getClass().getSimpleName());
		if (shadowOf(camera).getPreviewDisplay() == null)
			showSurfaces(top().getWindow().getDecorView());
		Camera.Size size = camera.getParameters().getPreviewSize();
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		try {
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
			for (int y = 0; y < size.height; y++)
				for (int x = 0; x < size.width; x++)
					frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
		} catch (WriterException e) {
			throw new IllegalArgumentException(e);
		}
		shadowOf(camera).invokePreviewCallback(frame);
		settle(500);
	}

	private void showSurfaces(View v) {
		if (v instanceof SurfaceView) {
			ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
			Surface surface = new Surface(new SurfaceTexture(0));
			SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
					new Class<?>[] {SurfaceHolder.class},
					(p, m, a) -> m.getName().equals("getSurface") ? surface : m.invoke(fake, a));
			for (SurfaceHolder.Callback cb : new ArrayList<>(fake.getCallbacks())) {
				cb.surfaceCreated(holder);
				cb.surfaceChanged(holder, PixelFormat.OPAQUE, v.getWidth(), v.getHeight());
			}
		} else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				showSurfaces(((ViewGroup) v).getChildAt(i));
	}

	/** A push message arrives with these extras (Strings, as the push server sends them). */
	public void push(String address, String ch, String time, String msg) {
		Bundle b = new Bundle();
		b.putString("address", address);
		b.putString("ch", ch);
		b.putString("time", time);
		b.putString("msg", msg);
		GCMRegistrar.deliver(app, b);
		settle(300);
	}

	/** The notifications shown, one a line: "<id>: <title> | <text>". */
	public String notifications() {
		StringBuilder sb = new StringBuilder();
		for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications())
			sb.append(n.getId()).append(": ").append(n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE))
					.append(" | ").append(n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
		return sb.length() == 0 ? "no notifications\n" : sb.toString();
	}

	/** Taps the notification with this id: its content intent is sent, and an auto-cancel one goes away. */
	public void tapNotification(int id) {
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		for (StatusBarNotification n : nm.getActiveNotifications())
			if (n.getId() == id) {
				try {
					n.getNotification().contentIntent.send();
				} catch (PendingIntent.CanceledException e) {
					throw new IllegalStateException(e);
				}
				if ((n.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0)
					nm.cancel(n.getTag(), id);
				settle(300);
				return;
			}
		throw new IllegalArgumentException("no notification " + id);
	}

	/** Picks an entry of a spinner by its text. */
	public void select(String label, String entry) {
		AdapterView<?> list = (AdapterView<?>) find(label);
		Adapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (entry.equals(String.valueOf(a.getItem(i))) || find(a.getView(i, null, list), entry) != null) {
				list.setSelection(i);
				settle(100);
				return;
			}
		throw new IllegalArgumentException("no entry " + entry + " in " + label);
	}

	public void back() {
		if (dialog() != null)
			dialog().cancel();
		else
			top().onBackPressed();
		settle(300);
	}

	public String idName(View v) {
		if (v.getId() == View.NO_ID || v.getId() == 0)
			return null;
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static CharSequence text(View v) {
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			return ((TextView) v).getText();
		return v.getContentDescription();
	}

	/** What the screen shows: each visible view with its id and text, the dialog on top and the latest toast. */
	public String screen() {
		StringBuilder sb = new StringBuilder();
		if (top() != null) {
			sb.append("== ").append(top().getClass().getSimpleName()).append('\n');
			describe(top().getWindow().getDecorView(), 0, sb);
		}
		if (dialog() != null) {
			sb.append("== dialog\n");
			describe(dialog().getWindow().getDecorView(), 0, sb);
		}
		Toast t = ShadowToast.getLatestToast();
		if (t != null && t != lastToast) {
			sb.append("== toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
			lastToast = t;
		}
		return sb.toString();
	}

	private void describe(View v, int depth, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		String id = idName(v);
		CharSequence text = text(v);
		boolean listed = id != null || text != null;
		if (listed) {
			sb.append("  ".repeat(depth)).append(v.getClass().getSimpleName());
			if (id != null)
				sb.append(" #").append(id);
			if (text != null)
				sb.append(" \"").append(text).append('"');
			sb.append('\n');
		}
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
			Adapter a = ((AdapterView<?>) v).getAdapter();
			for (int i = 0; i < a.getCount(); i++)
				describe(a.getView(i, null, (ViewGroup) v), depth + 1, sb);
		} else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				describe(((ViewGroup) v).getChildAt(i), listed ? depth + 1 : depth, sb);
	}

	/**
	 * Robolectric's surfaces give no canvas. As a display would, each channel view gets a surface
	 * to draw on (a bitmap) once it is laid out, and again when its size changes; the screenshot
	 * shows what was drawn there.
	 */
	private void giveSurfaces(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof ChannelView && v.getWidth() > 0) {
			Bitmap shown = surfaces.get(v);
			if (shown != null && shown.getWidth() == v.getWidth() && shown.getHeight() == v.getHeight())
				return;
			Bitmap screen = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
			surfaces.put(v, screen);
			SurfaceHolder fake = ((SurfaceView) v).getHolder();
			SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
					new Class<?>[] {SurfaceHolder.class}, (p, m, a) -> m.getName().equals("lockCanvas") ? new Canvas(screen)
							: m.getName().equals("unlockCanvasAndPost") ? null : m.invoke(fake, a));
			try {
				Field field = ChannelView.class.getDeclaredField("holder");
				field.setAccessible(true);
				field.set(v, holder);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			((ChannelView) v).surfaceChanged(holder, PixelFormat.OPAQUE, v.getWidth(), v.getHeight());
		} else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				giveSurfaces(((ViewGroup) v).getChildAt(i));
	}

	/**
	 * As a display shows a window with channel views: their surfaces beneath, then the window, in
	 * which each channel view leaves a hole where it is drawn, so the views drawn after it (panels,
	 * buttons over the video) stay on top. Only the surfaces of this window are shown.
	 */
	private void drawWindow(Canvas canvas, View root) {
		Bitmap window = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
		List<View> shown = new ArrayList<>();
		for (Map.Entry<View, Bitmap> e : surfaces.entrySet())
			if (e.getKey().isShown() && e.getKey().getRootView() == root) {
				int[] at = new int[2];
				e.getKey().getLocationInWindow(at);
				canvas.drawBitmap(e.getValue(), at[0], at[1], null);
				ShapeDrawable hole = new ShapeDrawable();
				hole.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				e.getKey().setForeground(hole);
				shown.add(e.getKey());
			}
		root.draw(new Canvas(window));
		for (View v : shown)
			v.setForeground(null);
		canvas.drawBitmap(window, 0, 0, null);
	}

	/** Saves what the screen shows as a PNG under target/ and returns the file. */
	public File screenshot() throws Exception {
		View root = top().getWindow().getDecorView();
		Bitmap bm = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		drawWindow(canvas, root);
		if (dialog() != null) {
			View d = dialog().getWindow().getDecorView();
			canvas.translate((bm.getWidth() - d.getWidth()) / 2f, (bm.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
		}
		File f = new File("target/screen-" + (++shots) + ".png");
		try (FileOutputStream o = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		return f;
	}
}
