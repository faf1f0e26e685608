package ru.ralrorel.multitoplivo.controllers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import ru.ralrorel.model.Price;
import ru.ralrorel.model.Station;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.utils.UiUtils;

/**
 * Composes a map marker from static parts: a base, a top oval, the brand icon, an optional price
 * plate and badges.
 */
public class MapIconRunnable extends IconRunnable {

    /**
     * The first instance builds this from its resources, and all map runnables then share it.
     */
    protected static BuildingBlocks sBlocks;

    private class BuildingBlocks {
        private Bitmap bottomOval;
        private Bitmap topOvalGray;
        private Bitmap topOvalRed;
        private Bitmap closedMarker;
        private Bitmap backForPriceDef;
        private Bitmap backForPriceLow;
        private Bitmap backForPriceHigh;
        private Bitmap mAdBitmap;
        private Bitmap mTaskBitmap;
        private Bitmap mDiscountBitmap;
        private Bitmap mGiftBitmap;
        private Bitmap mStarBitmap;

        private Paint paint;
        private int priceBackWidth;
        private int priceBackHeight;
        private int priceBackX;
        private int priceBackY;
        private int mInfoWindowMarginBottom;
        private int mTextOffsetY;
    }

    /**
     * Must be set before run(). A null array makes the fuel loop throw, and the build is then
     * reported as BUILD_FAILED.
     */
    private byte[] mSelectedFuelIds;

    MapIconRunnable(Methods markerTask) {
        super(markerTask);

        if (sBlocks == null) {
            initBuildingBlocks(mRes);
        }
    }

    private void initBuildingBlocks(Resources res) {
        sBlocks = new BuildingBlocks();

        // Gets the bottom oval
        sBlocks.bottomOval = BitmapFactory.decodeResource(res, R.drawable.poi_map_bottom_oval);

        // Gets gray oval
        sBlocks.topOvalGray = BitmapFactory.decodeResource(res, R.drawable.poi_map_top_gray_oval);

        // Gets red oval
        sBlocks.topOvalRed = BitmapFactory.decodeResource(res, R.drawable.poi_map_top_red_oval);

        // Closed marker
        sBlocks.closedMarker = BitmapFactory.decodeResource(res, R.drawable.poi_map_reconstruction);

        // Gets the orange background for price
        sBlocks.backForPriceDef = BitmapFactory.decodeResource(res, R.drawable.poi_map_price_orange);

        // Gets the green background for price
        sBlocks.backForPriceLow = BitmapFactory.decodeResource(res, R.drawable.poi_map_price_green);

        // Gets the red background for price
        sBlocks.backForPriceHigh = BitmapFactory.decodeResource(res, R.drawable.poi_map_price_red);

        // Ad bitmap
        sBlocks.mAdBitmap = BitmapFactory.decodeResource(res, R.drawable.poi_map_ad);

        // Task bitmap
        sBlocks.mTaskBitmap = BitmapFactory.decodeResource(res, R.drawable.poi_map_task);

        // Discount bitmap
        sBlocks.mDiscountBitmap = BitmapFactory.decodeResource(res, R.drawable.poi_map_discount);

        // Gift bitmap
        sBlocks.mGiftBitmap = BitmapFactory.decodeResource(res, R.drawable.poi_map_gift);

        // Star bitmap
        sBlocks.mStarBitmap = BitmapFactory.decodeResource(res, R.drawable.poi_map_star);

        Paint paint = new Paint();
        // The dimension is truncated to whole pixels.
        paint.setTextSize((int) res.getDimension(R.dimen.text_body));
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setColor(res.getColor(R.color.light));
        sBlocks.paint = paint;

        // Gets the width of the background label for cost
        sBlocks.priceBackWidth = res.getDimensionPixelSize(R.dimen.poi_price_width);

        // Gets the height of the background label for cost
        sBlocks.priceBackHeight = res.getDimensionPixelSize(R.dimen.poi_price_height);

        // X coordinate of the background for cost
        sBlocks.priceBackX = res.getDimensionPixelSize(R.dimen.poi_price_x);

        // Y coordinate of the background for cost
        sBlocks.priceBackY = res.getDimensionPixelSize(R.dimen.poi_price_y);

        // InfoWindow margin from bottom
        sBlocks.mInfoWindowMarginBottom = res.getDimensionPixelSize(R.dimen.info_window_margin_bottom);

        // Bias text vertically
        sBlocks.mTextOffsetY = res.getDimensionPixelOffset(R.dimen.text_offset_y);
    }

    void setFuelIds(byte[] selectedFuelIds) {
        mSelectedFuelIds = selectedFuelIds;
    }

    @Override
    protected Bitmap makeBitmap(Bitmap markerInStorage) {
        return buildMapBitmap(mMarkerTask.getStation(), markerInStorage);
    }

    private Bitmap buildMapBitmap(final Station station, Bitmap marker) {

        Bitmap iconBitmap = buildIconBitmap(true, marker);

        // Closed stations get only the reconstruction base, with no oval, icon, price or badges.
        boolean isStopped = station.isClosed();
        boolean isOpen = !isStopped;

        // Picks the base bitmap depending on whether the station is open
        Bitmap bottomBitmap = isOpen ? sBlocks.bottomOval : sBlocks.closedMarker;

        // Creates a blank bitmap of the base size
        Bitmap markerBitmap = Bitmap.createBitmap(bottomBitmap.getWidth(), bottomBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);

        // Defines a canvas
        Canvas canvas = new Canvas(markerBitmap);

        // Pastes on the canvas the blueprint
        canvas.drawBitmap(bottomBitmap, 0, 0, null);

        boolean continueBuild = false;
        boolean drawPrice = false;

        // If petrol station is open
        if (isOpen) {
            // Picks the top oval by the station's rating
            Bitmap topMarker = station.hasLowRating() ? sBlocks.topOvalRed :
                    sBlocks.topOvalGray;

            // The ad plate is drawn before the ovals and the icon, so they paint over it.
            if (station.hasEmphasis()) {
                Bitmap adBitmap = sBlocks.mAdBitmap;
                canvas.drawBitmap(adBitmap, 0, 0, null);
            }

            // Puts on the canvas in the middle of the injected icon (kolonka)
            drawInCenter(canvas, topMarker);
            drawInCenter(canvas, iconBitmap);

            // Проверяем, есть ли на станции выбранное топливо
            for (byte fuelId : mSelectedFuelIds) {
                // continueBuild becomes true if the station has at least one selected fuel. An
                // empty array leaves it false.
                if (station.hasFuel(fuelId)) {
                    continueBuild = true;
                    break;
                }
            }

            // Пишем стоимость
            if (continueBuild) {

                // drawPrice stays false unless the minimum is a valid price. It then decides the
                // top margin below.
                Price minPrice = station.getMinPrice(mSelectedFuelIds);
                drawPrice = Price.isValidPrice(minPrice.getValue());
                if (drawPrice) {
                    drawPrice(canvas, minPrice);
                }
            }

            // The task badge is drawn last, so it sits on top of the price.
            if (station.getTasks() > 0) {
                canvas.drawBitmap(sBlocks.mTaskBitmap, 0, 0, null);
            }
        }

        // Finds the first row that holds any non-zero pixel. It stays -1 if the whole bitmap is
        // transparent.
        int bitmapTop = -1;
        for (int j = 0; j < markerBitmap.getHeight() && bitmapTop == -1; j++) {
            for (int i = 0; i < markerBitmap.getWidth() && bitmapTop == -1; i++) {
                if (markerBitmap.getPixel(i, j) != 0) {
                    bitmapTop = j;
                }
            }
        }

        // If price was not drawn then add margin to make info window higher
        // as default marker does
        if (!drawPrice) {
            // This trims fewer rows, leaving room above the marker. For example, with the first
            // drawn row at 30 and a margin of 12, 18 rows are trimmed. A result of 0 or less means
            // no trim.
            bitmapTop -= sBlocks.mInfoWindowMarginBottom;
            if (bitmapTop <= 0) {
                bitmapTop = -1;
            }
        }

        // Trims the empty rows from the top
        if (bitmapTop != -1) {
            markerBitmap = Bitmap.createBitmap(markerBitmap, 0, bitmapTop,
                    markerBitmap.getWidth(), markerBitmap.getHeight() - bitmapTop);
        }

        // Open stations with none of the selected fuels shrink to 60%, so 100x120 becomes 60x72.
        // Closed markers keep full size.
        if (isOpen && !continueBuild) {
            int width = (int) (markerBitmap.getWidth() * 0.6);
            int height = (int) (markerBitmap.getHeight() * 0.6);
            markerBitmap = Bitmap.createScaledBitmap(markerBitmap, width, height, false);
        }

        // Возвращаем склеенный bitmap
        return markerBitmap;
    }

    /**
     * Рисует исходник по центру подложки
     * @param c
     * @param src
     */
    private void drawInCenter(Canvas c, Bitmap src) {
        // Offsets use integer division. A source larger than the canvas gets a negative offset and
        // is clipped on both sides.
        int x = (c.getWidth() - src.getWidth()) / 2;
        int y = (c.getHeight() - src.getHeight()) / 2;
        c.drawBitmap(src, x, y, null);
    }

    private void drawPrice(final Canvas canvas, final Price price) {

        Bitmap backForPrice;

        // Color 1 picks the green plate, 2 the red one, and any other value the orange one.
        switch (price.getColor()) {
            case Price.COLOR_PRICE_LOW:
                backForPrice = sBlocks.backForPriceLow;
                break;

            case Price.COLOR_PRICE_HIGH:
                backForPrice = sBlocks.backForPriceHigh;
                break;

            default:
                backForPrice = sBlocks.backForPriceDef;
                break;
        }

        // Capture the price text dimensions
        Rect bounds = new Rect();

        // Writes the cost to the Canvas
        String text = UiUtils.formatPrice(price.getValue());
        sBlocks.paint.getTextBounds(text, 0, text.length(), bounds);

        // Pastes the background for the price
        canvas.drawBitmap(backForPrice, 0, 0, null);

        // Centers the text across the plate box. For example, X 10, width 80 and a text 40 wide
        // give x = 30.
        int x = sBlocks.priceBackX + (sBlocks.priceBackWidth - bounds.width()) / 2;
        // drawText takes the baseline, so the centered top is moved down by the text height. For
        // example, Y 5, height 30 and text height 20 give 30, which is then raised by
        // mTextOffsetY.
        int y = sBlocks.priceBackY + (sBlocks.priceBackHeight - bounds.height()) / 2 + bounds.height();
        canvas.drawText(text, x, y - sBlocks.mTextOffsetY, sBlocks.paint);
    }
}
