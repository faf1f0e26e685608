// Stand-in for Google Play services' map renderer (MapView). Google's maps handles exist only over
// Google's own renderer, so this is a plain view: it keeps the camera, markers and tile overlays,
// calls the camera, click and marker listeners, and draws the markers' bitmaps on a plain
// background at their positions (Web Mercator, 256 dp tiles; bearing and tilt are kept, not drawn).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Callers drive this view directly; the library's MapView instead hands out a GoogleMap and needs
 * its lifecycle methods forwarded.
 */
public class MapView extends FrameLayout {
    private static final float TILE_DP = 256;
    private static final float PIN_RADIUS_DP = 8;

    /** A marker on the map; its bottom centre sits at its position. */
    public static final class Pin {
        public LatLng position;
        public final Bitmap icon;
        public final boolean draggable;
        /** Free for the map's user, e.g. its own marker object. */
        public Object tag;

        private Pin(LatLng position, Bitmap icon, boolean draggable) {
            this.position = position;
            this.icon = icon;
            this.draggable = draggable;
        }
    }

    /** Hears taps, long presses and drags on pins, and supplies their info windows. */
    public interface PinListener {
        /** Returns true when it has handled the tap; otherwise the pin's info window opens. */
        boolean onPinClick(Pin pin);
        void onPinDragStart(Pin pin);
        void onPinDrag(Pin pin);
        void onPinDragEnd(Pin pin);
        /** The view shown above the pin, or null for none. */
        View getInfoView(Pin pin);
        void onInfoViewClick(Pin pin);
    }

    private final List<Pin> mPins = new ArrayList<>();
    private final List<TileOverlay> mTileOverlays = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private final GestureDetector mGestures;

    private CameraPosition mCamera;
    private int mMapType = 1;
    private GoogleMap.OnCameraChangeListener mCameraListener;
    private GoogleMap.OnMapClickListener mClickListener;
    private GoogleMap.OnMapLongClickListener mLongClickListener;
    private PinListener mPinListener;
    private Pin mInfoPin;
    private View mInfoView;
    private Pin mDragPin;
    private boolean mPanned;

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
        mDensity = context.getResources().getDisplayMetrics().density;
        // Only taps, long presses and one-finger scrolls are handled; the library's map also
        // zooms, flings and rotates by gesture.
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                tap(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                longPress(e.getX(), e.getY());
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (mCamera == null) {
                    return false;
                }
                if (mDragPin != null) {
                    // a pin the listener removed on drag start stays put
                    if (!mPins.contains(mDragPin)) return true;
                    mDragPin.position = fromScreenLocation(e2.getX(), e2.getY());
                    if (mPinListener != null) mPinListener.onPinDrag(mDragPin);
                } else {
                    PointF centre = toScreenLocation(mCamera.target);
                    LatLng target = fromScreenLocation(centre.x + dx, centre.y + dy);
                    mCamera = new CameraPosition(target, mCamera.zoom, mCamera.tilt, mCamera.bearing);
                    mPanned = true;
                }
                redraw();
                return true;
            }
        });
    }

    public CameraPosition getCamera() {
        return mCamera;
    }

    /** Moves the camera at once and tells the camera listener. */
    public void moveCamera(CameraPosition camera) {
        mCamera = camera;
        redraw();
        if (mCameraListener != null) mCameraListener.onCameraChange(camera);
    }

    public void setMapType(int type) {
        mMapType = type;
        invalidate();
    }

    public Pin addPin(MarkerOptions options, Bitmap icon) {
        Pin pin = new Pin(options.getPosition(), icon, options.isDraggable());
        mPins.add(pin);
        invalidate();
        return pin;
    }

    public void removePin(Pin pin) {
        mPins.remove(pin);
        if (pin == mInfoPin) hideInfoWindow();
        invalidate();
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options, mTileOverlays);
        // The overlay is only listed and onDraw never draws its tiles, while the library renders
        // them over the map.
        mTileOverlays.add(overlay);
        return overlay;
    }

    /** Removes every pin and tile overlay; the camera stays. */
    public void clear() {
        mPins.clear();
        mTileOverlays.clear();
        hideInfoWindow();
        invalidate();
    }

    public void setOnCameraChangeListener(GoogleMap.OnCameraChangeListener listener) {
        mCameraListener = listener;
    }

    public void setOnMapClickListener(GoogleMap.OnMapClickListener listener) {
        mClickListener = listener;
    }

    public void setOnMapLongClickListener(GoogleMap.OnMapLongClickListener listener) {
        mLongClickListener = listener;
    }

    public void setPinListener(PinListener listener) {
        mPinListener = listener;
    }

    /** Opens the info window the pin listener supplies for pin, closing any other. */
    public void showInfoWindow(final Pin pin) {
        hideInfoWindow();
        if (mPinListener == null || !mPins.contains(pin)) {
            return;
        }
        View view = mPinListener.getInfoView(pin);
        if (view == null) {
            return;
        }
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPinListener.onInfoViewClick(pin);
            }
        });
        if (view.getBackground() == null) view.setBackgroundColor(Color.WHITE);
        mInfoPin = pin;
        mInfoView = view;
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private void hideInfoWindow() {
        if (mInfoView != null) removeView(mInfoView);
        mInfoView = null;
        mInfoPin = null;
    }

    /** The map inside the view's padding, or null before the camera is set or the view laid out. */
    public LatLngBounds getVisibleBounds() {
        if (mCamera == null || getWidth() == 0 || getHeight() == 0) {
            return null;
        }
        LatLng sw = fromScreenLocation(getPaddingLeft(), getHeight() - getPaddingBottom());
        LatLng ne = fromScreenLocation(getWidth() - getPaddingRight(), getPaddingTop());
        return new LatLngBounds(sw, ne);
    }

    /** Screen point of a position; the camera target is at the centre of the padded area. */
    public PointF toScreenLocation(LatLng point) {
        double size = worldSize();
        return new PointF(
                (float) (centreX() + (mercatorX(point.longitude) - mercatorX(mCamera.target.longitude)) * size),
                (float) (centreY() + (mercatorY(point.latitude) - mercatorY(mCamera.target.latitude)) * size));
    }

    public LatLng fromScreenLocation(float x, float y) {
        double size = worldSize();
        double mx = mercatorX(mCamera.target.longitude) + (x - centreX()) / size;
        double my = mercatorY(mCamera.target.latitude) + (y - centreY()) / size;
        double lng = ((mx * 360 - 180) % 360 + 540) % 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
        return new LatLng(lat, lng);
    }

    private double worldSize() {
        return TILE_DP * mDensity * Math.pow(2, mCamera.zoom);
    }

    private float centreX() {
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
    }

    private float centreY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    private static double mercatorX(double lng) {
        return (lng + 180) / 360;
    }

    private static double mercatorY(double lat) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private void redraw() {
        if (mInfoView != null) requestLayout();
        invalidate();
    }

    /** The topmost pin drawn under x, y, or null. */
    private Pin pinAt(float x, float y) {
        if (mCamera == null) {
            return null;
        }
        for (int i = mPins.size() - 1; i >= 0; i--) {
            Pin pin = mPins.get(i);
            PointF p = toScreenLocation(pin.position);
            float halfWidth = pin.icon != null ? pin.icon.getWidth() / 2f : PIN_RADIUS_DP * mDensity;
            float height = pin.icon != null ? pin.icon.getHeight() : 2 * PIN_RADIUS_DP * mDensity;
            if (x >= p.x - halfWidth && x <= p.x + halfWidth && y >= p.y - height && y <= p.y) {
                return pin;
            }
        }
        return null;
    }

    private void tap(float x, float y) {
        hideInfoWindow();
        Pin pin = pinAt(x, y);
        if (pin != null) {
            // An unhandled tap only opens the info window; by default the library also moves the
            // camera to the marker.
            if (mPinListener == null || !mPinListener.onPinClick(pin)) showInfoWindow(pin);
        } else if (mClickListener != null && mCamera != null) {
            mClickListener.onMapClick(fromScreenLocation(x, y));
        }
    }

    private void longPress(float x, float y) {
        Pin pin = pinAt(x, y);
        if (pin != null && pin.draggable) {
            mDragPin = pin;
            if (mPinListener != null) mPinListener.onPinDragStart(pin);
        } else if (pin == null && mLongClickListener != null && mCamera != null) {
            mLongClickListener.onMapLongClick(fromScreenLocation(x, y));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestures.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            Pin dragged = mDragPin;
            mDragPin = null;
            if (dragged != null && mPinListener != null && mPins.contains(dragged)) {
                mPinListener.onPinDragEnd(dragged);
            }
            if (mPanned) {
                mPanned = false;
                moveCamera(mCamera);
            }
        }
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mInfoView != null && mCamera != null) {
            PointF p = toScreenLocation(mInfoPin.position);
            int x = (int) p.x - mInfoView.getMeasuredWidth() / 2;
            int y = (int) (p.y - (mInfoPin.icon != null ? mInfoPin.icon.getHeight() : 2 * PIN_RADIUS_DP * mDensity));
            mInfoView.layout(x, y - mInfoView.getMeasuredHeight(), x + mInfoView.getMeasuredWidth(), y);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // satellite (2) and hybrid (4) look dark, the other types light
        canvas.drawColor(mMapType == 2 || mMapType == 4 ? 0xFF3C4A3C : 0xFFECE8E0);
        if (mCamera == null) {
            return;
        }
        mPaint.setColor(0xFFD03030);
        for (Pin pin : mPins) {
            PointF p = toScreenLocation(pin.position);
            if (pin.icon != null) {
                canvas.drawBitmap(pin.icon, p.x - pin.icon.getWidth() / 2f, p.y - pin.icon.getHeight(), null);
            } else {
                float r = PIN_RADIUS_DP * mDensity;
                // A pin without an icon is a red dot here, not the library's default marker image.
                canvas.drawCircle(p.x, p.y - r, r, mPaint);
            }
        }
    }
}
