/*
 * Seeds brand 1, cards 4 and 6 and services 2 and 3 through their storages. It then turns each
 * entry of REPLY into a contract with StationParser and bulk-inserts the contracts through a
 * StationStorage that is handed the ServiceStorage. Reading back through getStation and
 * CardStorage, the stored data must match the seeded rows: the brand title, the price with its
 * colour and date, the three fuel states, and only the services and cards the station lists. The
 * second entry has no brand and no extra data, so it tests the defaults.
 */
package ru.ralrorel.multitoplivo.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import ru.ralrorel.model.Brand;
import ru.ralrorel.model.Card;
import ru.ralrorel.model.Price;
import ru.ralrorel.model.Service;
import ru.ralrorel.model.Station;
import ru.ralrorel.multitoplivo.provider.ToplivoProvider;
import ru.ralrorel.parsers.StationParser;

/**
 * A station list reply (GET gnp) is read into stations and stored through ToplivoProvider, then
 * read back through the content resolver.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StationStorageTest {

    /**
     * Station s1 has brand 1, fuels 2, 3 and 5, card 4 and service 2. Its fuelx block has a price,
     * date and colour for fuel 2, a price of 0 for fuel 5 and no entry for fuel 3. Station s2 has
     * only an id, coordinates and a name.
     */
    private static final String REPLY = "{\"err\":0,\"list\":[{\"_id\":\"s1\",\"lat\":55.75,\"lng\":37.61,"
            + "\"_mtime\":1000,\"name\":\"АЗС 12\",\"address\":\"Тверская, 1\",\"brand\":1,\"_state\":0,"
            + "\"_rating\":4.5,\"_comm_cnt\":3,\"emphasis\":0,\"_ex\":{\"fuels\":[2,3,5],\"fuel_cards\":[4],"
            + "\"services\":[2],\"fuel_currency\":\"1\",\"fuelx\":{\"2\":{\"price\":52.3,\"date\":2000,\"color\":1},"
            + "\"5\":{\"price\":0}}}},"
            + "{\"_id\":\"s2\",\"lat\":55.7,\"lng\":37.5,\"name\":\"Без бренда\"}]}";

    @Test
    public void stationListReplyIsStoredAndReadBack() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Registers the provider under this authority so the storages reach it through the content
        // resolver; the test's config uses a plain Application.
        Robolectric.setupContentProvider(ToplivoProvider.class, "ru.ralrorel.multitoplivo.provider");
        // Brand 1 matches "brand":1 in REPLY, which is what gives s1's title its brand prefix.
        BrandStorage.newInstance(ctx).addAll(new Brand[]{new Brand(1, "Лукойл")});
        CardStorage cards = CardStorage.newInstance(ctx);
        // Card 6 and service 3 are seeded but not listed for s1, so their absence below shows that
        // the station's own lists are applied.
        cards.addAll(new Card[]{new Card(4, "Shell Euroshell"), new Card(6, "Петрол Плюс")});
        ServiceStorage services = ServiceStorage.newInstance(ctx);
        services.addAll(new Service[]{new Service(2, "Кафе"), new Service(3, "Туалет")});

        JSONArray list = new JSONObject(REPLY).getJSONArray("list");
        StationParser parser = new StationParser();
        List<StationParser.Contract> contracts = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            contracts.add(parser.parse(list.getJSONObject(i)));
        }
        // The ServiceStorage is passed in; the service name read back below comes from the row
        // seeded here.
        StationStorage storage = new StationStorage(ctx, services);
        storage.bulkInsert(contracts);

        Station s = storage.getStation("s1");
        // Brand name, " / ", then station name: "Лукойл" and "АЗС 12" give "Лукойл / АЗС 12".
        assertEquals("Лукойл / АЗС 12", s.getTitle());
        assertEquals("Тверская, 1", s.getAddress());
        // Coordinates and ratings are read back as floats, so they are compared within 1e-4.
        assertEquals(55.75f, s.getLat(), 1e-4);
        assertEquals(4.5f, s.getRatingTotal(), 1e-4);
        Price price = s.getPrice((byte) 2);
        assertEquals(52.3f, price.getValue(), 1e-4);
        // Colour 1 in the reply is read back as COLOR_PRICE_LOW, and date 2000 is returned
        // unchanged as milliseconds.
        assertEquals(Price.COLOR_PRICE_LOW, price.getColor());
        assertEquals(2000, price.getDateMillis());
        // fuel 3 is sold without a known price; fuel 5 was reported missing
        assertTrue(s.hasFuel((byte) 3));
        assertEquals(Price.STATE_WITHOUT_VALUE, s.getPrice((byte) 3).getState());
        // Fuel 5 is in the fuels list, but its price of 0 makes hasFuel false.
        assertFalse(s.getPrice((byte) 5).hasFuel());
        // Only service 2 is attached; service 3 exists in the table but not at s1.
        assertEquals(1, s.getServiceList().size());
        assertEquals("Кафе", s.getServiceList().get(0).getName());
        List<Card> stationCards = cards.getAvailableForStation("s1");
        assertEquals(1, stationCards.size());
        assertEquals(4, stationCards.get(0).getId());

        Station plain = storage.getStation("s2");
        // With no brand key, the brand is null and the title is the bare name, with no prefix.
        assertEquals(null, plain.getBrand());
        assertEquals("Без бренда", plain.getTitle());
    }
}
