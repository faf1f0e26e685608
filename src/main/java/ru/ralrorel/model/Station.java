package ru.ralrorel.model;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Станция
 */
public class Station extends MapPoint {

    // значения для emphasis
    public static final int NO_EMPHASIS = 0;

    // значения для state, которые определяют статус станции (открыта / закрыта)
    public static final int STATE_OPENED = 0;
    public static final int STATE_CLOSED = -1;

    public static final short NO_BRAND = -1;

    private static final float RATING_LOW_TOP = 2f;
    private static final float RATING_LOW_BOTTOM = 0.0001f;

    private String mAddress;
    private int mDistance;

    private Brand mBrand;
    private String mName;
    private float mRatingTotal;
    private int mReviewsCount;

    private int state;
    /**
     * Кол-во задач, которые есть у станции.
     */
    private int tasks;
    /**
     * Дата последней модификации объекта.
     */
    private long modified;
    /**
     * Емфейсис станции; положительное значение означает, что он есть.
     */
    private int mEmphasis;

    private Set<Byte> mFuels;
    /**
     * Цены, ключ - идентификатор топлива.
     */
    private SparseArray<Price> pricesMap;
    private List<Service> mServiceList;

    private Currency currency;

    public Station(String id, double lat, double lon, String address, int distance, Brand brand, String name,
                   float ratingTotal, int reviewsCount) {
        // Coordinates are narrowed to float here, so precision beyond float is lost.
        super(id, (float)lat, (float)lon);
        mAddress = address;
        mDistance = distance;
        mBrand = brand;
        mName = name;
        mFuels = new HashSet<>();
        pricesMap = new SparseArray<>();
        mRatingTotal = ratingTotal;
        mReviewsCount = reviewsCount;
        tasks = 0;
        // A new station starts with no fuels, no prices, no tasks and no emphasis; state defaults
        // to 0, which is STATE_OPENED.
        mEmphasis = NO_EMPHASIS;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "lat %f lng %f id %s brandName %s name %s",
                getLat(), getLng(), getId(), getBrandName(), mName);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Station station = (Station) o;

        // Equality depends only on the id, matching hashCode, so stations with the same id count
        // as duplicates in sets and maps.
        if (!getId().equals(station.getId())) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    public long getModified() {
        return modified;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isClosed() {
        // Any negative state counts as closed, not just STATE_CLOSED.
        return state < 0;
    }

    public String getAddress() {
        return mAddress;
    }

    public int getDistance() {
        return mDistance;
    }

    public Brand getBrand() {
        return mBrand;
    }

    public String getName() {
        return mName;
    }

    public String getBrandName() {
        return mBrand != null ? mBrand.getName() : "";
    }

    public String getTitle() {
        // Gives "Brand / name", or just the name when there is no brand; a null name is appended
        // as the text "null".
        StringBuilder sb = new StringBuilder();
        if (mBrand != null) {
            sb.append(mBrand.getName());
            sb.append(" / ");
        }
        sb.append(mName);
        return sb.toString();
    }


    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void addFuel(byte fuelId) {
        mFuels.add(fuelId);
    }

    public boolean hasFuel(byte fuelId) {
        return mFuels.contains(fuelId);
    }

    public Set<Byte> getFuels() {
        // This is the live set, so changes made through it affect hasFuel and getPrice.
        return mFuels;
    }

    /**
     * Never returns null: a missing entry becomes a placeholder without a value if the fuel is
     * offered, or a no-fuel placeholder otherwise.
     */
    public Price getPrice(byte fuelId) {
        Price price = pricesMap.get(fuelId);
        if (price == null) {
            if (hasFuel(fuelId)) {
                price = Price.createWithoutValue(fuelId);
            } else {
                price = Price.createNoFuel(fuelId);
            }
        }

        return price;
    }

    /**
     * Returns null for an empty array; otherwise the cheapest valid price among the given fuels.
     */
    public Price getMinPrice(byte[] fuelIds) {
        Price price = null;

        if (fuelIds.length != 0) {
            List<Price> prices = new ArrayList<>();
            // collect all valid prices
            for (byte fuelId : fuelIds) {
                Price fuelPrice = getPrice(fuelId);
                if (Price.isValidPrice(fuelPrice.getValue())) {
                    prices.add(fuelPrice);
                }
            }

            if (prices.size() <= 0) { // if there are no valid prices
                // With no valid price, the first offered fuel is used, falling back to the first
                // id. For ids {a, b} where only b is offered, this returns b's placeholder.
                byte defId = fuelIds[0]; // look for the first available fuel
                for (byte id : fuelIds) {
                    if (hasFuel(id)) {
                        defId = id;
                        break;
                    }
                }

                price = getPrice(defId);
            } else {
                // sort and get the minimum price
                Collections.sort(prices);
                // Collections.sort orders by Price's natural ordering, so index 0 is the lowest.
                price = prices.get(0);
            }
        }

        return price;
    }

    /**
     * Method to update price object.
     *
     * @param price to be updated or added
     */
    public void setPrice(Price price) {
        byte fuelId = price.getFuelId();

        // Only states 0 and 3 change anything; other states leave fuels and prices untouched.
        switch (price.getState()) {
            case Price.STATE_WITH_VALUE:
                // State 0 marks the fuel as offered and stores the price under its fuel id,
                // replacing any earlier one.
                mFuels.add(fuelId);
                pricesMap.put(fuelId, price);
                break;

            case Price.STATE_NO_FUEL:
                mFuels.remove(fuelId);

                // search for price object with appropriate fuel id
                int fuelKey = -1;
                for (int i = 0; i < pricesMap.size(); i++) {
                    Price p = pricesMap.valueAt(i);
                    // when fuel id is found we should remember its key
                    if (p.getFuelId() == price.getFuelId()) {
                        fuelKey = pricesMap.keyAt(i);
                        break;
                    }
                }

                // when we have valid key - remove the object
                if (fuelKey >= 0) {
                    pricesMap.remove(fuelKey);
                }

                break;
        }
    }

    public SparseArray<Price> getPricesMap() {
        return pricesMap;
    }

    /**
     * Проверка, есть ли низкий рейтинг у станции.
     *
     * @return true в случае, если рейтинг критически низкий, false - в остальных случаях
     */
    public boolean hasLowRating() {
        // A missing rating is never "low": 1.5 is low, while 0 and 2.0 are not.
        return hasRating() && mRatingTotal < RATING_LOW_TOP;
    }

    /**
     * Проверка, есть ли у станции рейтинг.
     *
     * @return true в случае, если рейтинг не нулевой, false - в противном случае
     */
    public boolean hasRating() {
        // A small positive threshold instead of zero, so 0 and tiny float values count as no
        // rating.
        return mRatingTotal > RATING_LOW_BOTTOM;
    }

    public float getRatingTotal() {
        return mRatingTotal;
    }

    public int getReviewsCount() {
        return mReviewsCount;
    }

    /**
     * Колбек для увеличения значения количества отзывов
     */
    public void reviewAdded() {
        mReviewsCount++;
    }

    public List<Service> getServiceList() {
        return mServiceList;
    }

    public void setServiceList(List<Service> serviceList) {
        mServiceList = serviceList;
    }

    public boolean hasTasks() {
        return tasks > 0;
    }

    public int getTasks() {
        return tasks;
    }

    public void setTasks(int tasks) {
        this.tasks = tasks;
    }

    public void setEmphasis(int emphasis) {
        mEmphasis = emphasis;
    }

    public boolean hasEmphasis() {
        // Only positive values mean emphasis; zero and negatives do not.
        return mEmphasis > NO_EMPHASIS;
    }

}
