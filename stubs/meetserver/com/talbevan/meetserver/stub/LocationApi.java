/*
 * Stand-in for the Meet server, which cannot be had: it keeps its data in memory and answers the
 * endpoints the client calls in the shapes the client parses. This file holds the places from the
 * data file locations.txt beside it (their version goes to the client in the login's config), the
 * city search, and the place a user sets by a city or by coordinates, which the user's profile shows.
 */
package com.talbevan.meetserver.stub;

import com.talbevan.meetserver.stub.Json.Raw;
import com.talbevan.meetserver.stub.MeetStubServer.Reply;
import com.talbevan.meetserver.stub.MeetStubServer.Request;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

final class LocationApi {

    private record City(long countryId, String country, long regionId, String region, String regionShort,
            long id, String name, double latitude, double longitude) {
    }

    private static final Path DATA = Path.of("stubs/meetserver/com/talbevan/meetserver/stub/locations.txt");
    private static final List<City> CITIES = new ArrayList<>();
    /** Changes whenever the data file changes. */
    static final String VERSION;

    static {
        try {
            List<String> lines = Files.readAllLines(DATA);
            for (String line : lines) {
                String[] f = line.split(";");
                if (!line.startsWith("#")) {
                    CITIES.add(new City(Long.parseLong(f[0]), f[1], Long.parseLong(f[2]), f[3], f[4],
                            Long.parseLong(f[5]), f[6], Double.parseDouble(f[7]), Double.parseDouble(f[8])));
                }
            }
            VERSION = Integer.toString(lines.hashCode() & 0x7fffffff, 36);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    LocationApi(MeetStubServer server) {
        server.on("/app/rest/location/getCountries", r -> list(c -> true, City::countryId, City::country,
                "countries", "country"));
        server.on("/app/rest/location/getRegions", r -> list(c -> param(r, "countryId") == c.countryId(),
                City::regionId, City::region, "regions", "region"));
        server.on("/app/rest/location/getCities", r -> list(c -> param(r, "regionId") == c.regionId(),
                City::id, City::name, "cities", "city"));
        server.on("/app/rest/location/autocomplete", this::autocomplete);
        server.on("/app/rest/location/updateLocation", this::update);
    }

    private static long param(Request r, String key) {
        try {
            return Long.parseLong(r.form().getOrDefault(key, "-1"));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The distinct places (by id) of the cities that pass, in the file's order. */
    private static Reply list(Predicate<City> filter, Function<City, Long> id, Function<City, String> name,
            String wrapper, String item) {
        Map<Long, Raw> places = new LinkedHashMap<>();
        CITIES.stream().filter(filter)
                .forEach(c -> places.putIfAbsent(id.apply(c), Json.obj("@id", id.apply(c), "@name", name.apply(c))));
        return MeetStubServer.ok(wrapper, Json.obj(item, Json.arr(new ArrayList<>(places.values()))));
    }

    /** The cities whose name starts with the query, any case. */
    private Reply autocomplete(Request r) {
        String query = r.form().getOrDefault("query", "").toLowerCase();
        List<Raw> found = new ArrayList<>();
        for (City c : CITIES) {
            if (!query.isEmpty() && c.name().toLowerCase().startsWith(query)) {
                found.add(Json.obj("@countryId", c.countryId(), "@countryName", c.country(),
                        "@regionId", c.regionId(), "@regionName", c.region(), "@regionShortName", c.regionShort(),
                        "@cityId", c.id(), "@cityName", c.name()));
            }
        }
        return MeetStubServer.ok("autoCompleteResponse", Json.obj("cities", Json.arr(found)));
    }

    /** Sets the user's city: the one named, or with force and coordinates the nearest one. */
    private Reply update(Request r) {
        City city;
        if ("true".equals(r.form().get("force"))) {
            double lat, lon;
            try {
                lat = Double.parseDouble(r.form().get("latitude"));
                lon = Double.parseDouble(r.form().get("longitude"));
            } catch (NullPointerException | NumberFormatException e) {
                return MeetStubServer.error(MeetStubServer.WRONG_PARAMS, "No coordinates");
            }
            city = CITIES.stream().min(Comparator.comparingDouble(
                    c -> Math.pow(c.latitude() - lat, 2) + Math.pow(c.longitude() - lon, 2))).orElseThrow();
        } else {
            city = CITIES.stream().filter(c -> c.id() == param(r, "cityId")).findFirst().orElse(null);
            if (city == null) {
                return MeetStubServer.error(MeetStubServer.WRONG_PARAMS, "No such city");
            }
        }
        r.me().location = city.name() + ", " + city.country();
        return MeetStubServer.ok("userLocation", Json.obj("country", Json.obj("@name", city.country()),
                "region", Json.obj("@name", city.region()), "city", Json.obj("@name", city.name())));
    }
}
