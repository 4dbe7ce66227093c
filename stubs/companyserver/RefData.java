// Stand-in for the company's server (which can't be had), written from the client's calls only.
package companyserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Reference data from the JDK's own lists: countries (Locale), currencies (Currency), languages
 * (the available locales) and time zones per country (ZoneId ids, matched to countries by name or
 * by the small table below, since the JDK keeps no per-country zone list).
 */
final class RefData {

    /** Zones whose ids do not name their country: country -> zone ids (first = main zone). */
    private static final String ZONE_TABLE = "US America/New_York America/Chicago America/Denver America/Phoenix America/Los_Angeles "
            + "America/Anchorage Pacific/Honolulu;CA America/Toronto America/Vancouver America/Edmonton America/Winnipeg America/Regina "
            + "America/Halifax America/St_Johns;GB Europe/London;IE Europe/Dublin;SE Europe/Stockholm;NO Europe/Oslo;DK Europe/Copenhagen;"
            + "FI Europe/Helsinki;IS Atlantic/Reykjavik;DE Europe/Berlin;AT Europe/Vienna;CH Europe/Zurich;FR Europe/Paris;"
            + "BE Europe/Brussels;NL Europe/Amsterdam;ES Europe/Madrid Atlantic/Canary;PT Europe/Lisbon Atlantic/Azores Atlantic/Madeira;"
            + "IT Europe/Rome;PL Europe/Warsaw;CZ Europe/Prague;SK Europe/Bratislava;HU Europe/Budapest;SI Europe/Ljubljana;"
            + "HR Europe/Zagreb;RS Europe/Belgrade;BA Europe/Sarajevo;ME Europe/Podgorica;MK Europe/Skopje;AL Europe/Tirane;"
            + "RO Europe/Bucharest;BG Europe/Sofia;GR Europe/Athens;CY Asia/Nicosia;EE Europe/Tallinn;LV Europe/Riga;LT Europe/Vilnius;"
            + "UA Europe/Kyiv Europe/Kiev;BY Europe/Minsk;MD Europe/Chisinau;TR Europe/Istanbul;RU Europe/Moscow Europe/Kaliningrad "
            + "Europe/Samara Asia/Yekaterinburg Asia/Omsk Asia/Novosibirsk Asia/Krasnoyarsk Asia/Irkutsk Asia/Yakutsk Asia/Vladivostok "
            + "Asia/Magadan Asia/Kamchatka;NZ Pacific/Auckland Pacific/Chatham;JP Asia/Tokyo;CN Asia/Shanghai;TW Asia/Taipei;"
            + "KR Asia/Seoul;IN Asia/Kolkata;PK Asia/Karachi;BD Asia/Dhaka;LK Asia/Colombo;NP Asia/Kathmandu;TH Asia/Bangkok;"
            + "VN Asia/Ho_Chi_Minh;MY Asia/Kuala_Lumpur Asia/Kuching;ID Asia/Jakarta Asia/Makassar Asia/Jayapura;PH Asia/Manila;"
            + "AE Asia/Dubai;SA Asia/Riyadh;IL Asia/Jerusalem;JO Asia/Amman;LB Asia/Beirut;IQ Asia/Baghdad;IR Asia/Tehran;"
            + "AF Asia/Kabul;KZ Asia/Almaty Asia/Aqtobe;UZ Asia/Tashkent;MN Asia/Ulaanbaatar;EG Africa/Cairo;MA Africa/Casablanca;"
            + "DZ Africa/Algiers;TN Africa/Tunis;NG Africa/Lagos;GH Africa/Accra;KE Africa/Nairobi;TZ Africa/Dar_es_Salaam;"
            + "UG Africa/Kampala;ET Africa/Addis_Ababa;ZA Africa/Johannesburg;NA Africa/Windhoek;BW Africa/Gaborone;ZW Africa/Harare;"
            + "ZM Africa/Lusaka;MZ Africa/Maputo;AO Africa/Luanda;SN Africa/Dakar;CI Africa/Abidjan;CM Africa/Douala;"
            + "MX America/Mexico_City America/Cancun America/Chihuahua America/Tijuana;BR America/Sao_Paulo America/Manaus "
            + "America/Fortaleza America/Recife;CL America/Santiago Pacific/Easter;CO America/Bogota;PE America/Lima;"
            + "VE America/Caracas;EC America/Guayaquil Pacific/Galapagos;BO America/La_Paz;PY America/Asuncion;UY America/Montevideo;"
            + "CR America/Costa_Rica;PA America/Panama;GT America/Guatemala;DO America/Santo_Domingo;CU America/Havana;"
            + "PR America/Puerto_Rico;FJ Pacific/Fiji;PG Pacific/Port_Moresby;HK Asia/Hong_Kong;MO Asia/Macau;RE Indian/Reunion;"
            + "VA Europe/Vatican;CV Atlantic/Cape_Verde;AG America/Antigua;AM Asia/Yerevan;AS Pacific/Pago_Pago;AX Europe/Mariehamn;"
            + "AZ Asia/Baku;BF Africa/Ouagadougou;BI Africa/Bujumbura;BJ Africa/Porto-Novo;BL America/St_Barthelemy;"
            + "BQ America/Kralendijk;BS America/Nassau;BT Asia/Thimphu;CC Indian/Cocos;CD Africa/Kinshasa Africa/Lubumbashi;"
            + "CF Africa/Bangui;CG Africa/Brazzaville;CK Pacific/Rarotonga;CW America/Curacao;CX Indian/Christmas;EH Africa/El_Aaiun;"
            + "ER Africa/Asmara;FK Atlantic/Stanley;FM Pacific/Chuuk Pacific/Pohnpei Pacific/Kosrae;FO Atlantic/Faroe;GA Africa/Libreville;"
            + "GE Asia/Tbilisi;GF America/Cayenne;GL America/Nuuk America/Danmarkshavn America/Scoresbysund America/Thule;"
            + "GM Africa/Banjul;GN Africa/Conakry;GQ Africa/Malabo;GS Atlantic/South_Georgia;GW Africa/Bissau;HN America/Tegucigalpa;"
            + "HT America/Port-au-Prince;IO Indian/Chagos;KG Asia/Bishkek;KH Asia/Phnom_Penh;KI Pacific/Tarawa Pacific/Kanton "
            + "Pacific/Kiritimati;KM Indian/Comoro;KN America/St_Kitts;KP Asia/Pyongyang;KY America/Cayman;LA Asia/Vientiane;"
            + "LC America/St_Lucia;LI Europe/Vaduz;LR Africa/Monrovia;LS Africa/Maseru;LY Africa/Tripoli;MF America/Marigot;"
            + "MG Indian/Antananarivo;MH Pacific/Majuro Pacific/Kwajalein;ML Africa/Bamako;MM Asia/Yangon;MP Pacific/Saipan;"
            + "MR Africa/Nouakchott;MW Africa/Blantyre;NC Pacific/Noumea;NE Africa/Niamey;NF Pacific/Norfolk;NI America/Managua;"
            + "OM Asia/Muscat;PF Pacific/Tahiti Pacific/Marquesas Pacific/Gambier;PM America/Miquelon;PN Pacific/Pitcairn;"
            + "PS Asia/Gaza Asia/Hebron;RW Africa/Kigali;SB Pacific/Guadalcanal;SC Indian/Mahe;SD Africa/Khartoum;SH Atlantic/St_Helena;"
            + "SJ Arctic/Longyearbyen;SL Africa/Freetown;SO Africa/Mogadishu;SR America/Paramaribo;SS Africa/Juba;ST Africa/Sao_Tome;"
            + "SX America/Lower_Princes;SY Asia/Damascus;SZ Africa/Mbabane;TC America/Grand_Turk;TD Africa/Ndjamena;TF Indian/Kerguelen;"
            + "TG Africa/Lome;TJ Asia/Dushanbe;TK Pacific/Fakaofo;TL Asia/Dili;TM Asia/Ashgabat;TO Pacific/Tongatapu;"
            + "TT America/Port_of_Spain;TV Pacific/Funafuti;UM Pacific/Midway Pacific/Wake;VC America/St_Vincent;VG America/Tortola;"
            + "VI America/St_Thomas;VU Pacific/Efate;WF Pacific/Wallis;YE Asia/Aden;AQ Antarctica/McMurdo Antarctica/Casey";

    /** The usual language where a country has several (the JDK keeps no such list). */
    private static final String LANGUAGE_TABLE = "US en;GB en;AU en;NZ en;IE en;CA en;IN en;SG en;ZA en;PH en;NG en;KE en;GH en;PK en;"
            + "MT mt;CH de;BE nl;LU fr;FI fi;NO nb;IL he;ES es;MY ms;HK zh;CN zh;TW zh;MA ar;DZ ar;EG ar;CM fr;RW rw;KZ kk;"
            + "BY be;UA uk;LK si;IR fa;AF fa;ET am;TZ sw;UG en;CY el;PY es;PE es;BO es;BR pt;SE sv;IT it;GE ka;ID id;MK mk;MO zh;"
            + "LR en;ZM en;ZW en;NA en;SY ar;TN ar;MG mg;KG ky;MD ro;BZ en;BA bs;AX sv;GL kl";

    private static Map<String, List<String>> zonesByCountry;
    private static JsonArray languages;

    private RefData() {
    }

    static boolean isCountry(String iso) {
        return Set.of(Locale.getISOCountries()).contains(iso);
    }

    static JsonObject countries(Locale locale) {
        Map<String, Set<String>> languagesByCountry = new HashMap<>();
        for (Locale l : Locale.getAvailableLocales()) {
            if (!l.getCountry().isEmpty() && !l.getLanguage().isEmpty()) {
                languagesByCountry.computeIfAbsent(l.getCountry(), k -> new TreeSet<>()).add(l.getLanguage());
            }
        }
        JsonObject map = new JsonObject();
        for (String iso : Locale.getISOCountries()) {
            Locale c = new Locale("", iso);
            JsonObject o = new JsonObject();
            o.addProperty("isoCode", iso);
            try {
                o.addProperty("abbreviation", c.getISO3Country());
            } catch (RuntimeException e) {
                o.addProperty("abbreviation", iso);
            }
            String name = c.getDisplayCountry(locale);
            o.addProperty("name", name.isEmpty() ? c.getDisplayCountry(Locale.ENGLISH) : name);
            JsonArray codes = new JsonArray();
            languagesByCountry.getOrDefault(iso, Set.of()).forEach(codes::add);
            o.add("languageCodes", codes);
            map.add(iso, o);
        }
        JsonObject holder = new JsonObject();
        holder.add("countryMap", map);
        return holder;
    }

    static JsonObject currencies(Locale locale) {
        JsonObject map = new JsonObject();
        Map<String, String> sorted = new TreeMap<>();
        for (Currency c : Currency.getAvailableCurrencies()) {
            if (c.getCurrencyCode().equals("XXX") || c.getCurrencyCode().equals("XTS")) continue;
            sorted.put(c.getCurrencyCode(), c.getDisplayName(locale));
        }
        sorted.forEach(map::addProperty);
        JsonObject holder = new JsonObject();
        holder.add("currencyMap", map);
        return holder;
    }

    static JsonObject timeZones(Locale locale) {
        JsonObject map = new JsonObject();
        Instant now = Instant.now();
        for (Map.Entry<String, List<String>> e : zonesByCountry().entrySet()) {
            JsonArray list = new JsonArray();
            for (String id : e.getValue()) {
                ZoneId z = ZoneId.of(id);
                String offset = z.getRules().getStandardOffset(now).getId().replace("Z", "+00:00");
                String city = id.substring(id.lastIndexOf('/') + 1).replace('_', ' ');
                JsonObject o = new JsonObject();
                o.addProperty("id", id);
                o.addProperty("name", "(UTC" + offset + ") " + city + " - " + z.getDisplayName(TextStyle.FULL, locale));
                list.add(o);
            }
            map.add(e.getKey(), list);
        }
        JsonObject holder = new JsonObject();
        holder.add("timeZoneMap", map);
        return holder;
    }

    /**
     * Countries and their zones: the table first, then every region zone whose id names a country
     * ("America/Argentina/Salta", "Asia/Singapore", "Australia/Sydney"); a country still without a
     * zone gets UTC so that it can still be chosen.
     */
    private static synchronized Map<String, List<String>> zonesByCountry() {
        if (zonesByCountry != null) return zonesByCountry;
        Set<String> available = ZoneId.getAvailableZoneIds();
        Map<String, List<String>> out = new TreeMap<>();
        for (String entry : ZONE_TABLE.split(";")) {
            String[] p = entry.trim().split(" ");
            List<String> zones = new ArrayList<>();
            for (int i = 1; i < p.length; i++) {
                if (available.contains(p[i]) && !(p[i].equals("Europe/Kiev") && zones.contains("Europe/Kyiv"))) zones.add(p[i]);
            }
            out.put(p[0], zones);
        }
        Set<String> fromTable = new TreeSet<>(out.keySet());
        Map<String, String> byName = new HashMap<>();
        for (String iso : Locale.getISOCountries()) {
            byName.put(new Locale("", iso).getDisplayCountry(Locale.ENGLISH).toLowerCase(Locale.ROOT), iso);
        }
        for (String id : new TreeSet<>(available)) {
            if (!id.matches("(Africa|America|Asia|Atlantic|Australia|Europe|Indian|Pacific)/.*[a-z].*")) continue;
            for (String part : id.split("/")) {
                String iso = byName.get(part.replace('_', ' ').toLowerCase(Locale.ROOT));
                if (iso != null && !fromTable.contains(iso)) out.computeIfAbsent(iso, k -> new ArrayList<>()).add(id);
                if (iso != null) break;
            }
        }
        for (String iso : Locale.getISOCountries()) {
            if (out.getOrDefault(iso, List.of()).isEmpty()) out.put(iso, new ArrayList<>(List.of("UTC")));
        }
        zonesByCountry = out;
        return out;
    }

    /** One Language per language of the JDK's locales; ids are derived from the code, so stable. */
    static synchronized JsonArray languages() {
        if (languages != null) return languages;
        Set<String> codes = new TreeSet<>();
        for (Locale l : Locale.getAvailableLocales()) {
            if (!l.getLanguage().isEmpty() && !l.getCountry().isEmpty() && l.getScript().isEmpty() && l.getVariant().isEmpty()) {
                codes.add(l.getLanguage());
            }
        }
        JsonArray out = new JsonArray();
        for (String code : codes) {
            JsonObject o = Setup.entity(languageId(code));
            o.addProperty("languageIsoCode", code);
            o.addProperty("name", new Locale(code).getDisplayLanguage(Locale.ENGLISH));
            out.add(o);
        }
        languages = out;
        return out;
    }

    static String languageId(String code) {
        return UUID.nameUUIDFromBytes(("language:" + code).getBytes(StandardCharsets.UTF_8)).toString();
    }

    static JsonObject supportedLanguages() {
        JsonObject holder = new JsonObject();
        holder.add("languageList", languages().deepCopy());
        return holder;
    }

    /**
     * Country -> Language id: the table's language, else the only language of the country's
     * locales, else the one (other than English) used in the most countries.
     */
    static JsonObject defaultLanguagePerCountry() {
        Map<String, Set<String>> byCountry = new HashMap<>();
        Map<String, Integer> spread = new HashMap<>();
        for (Locale l : Locale.getAvailableLocales()) {
            if (l.getLanguage().isEmpty() || l.getCountry().isEmpty() || !l.getScript().isEmpty() || !l.getVariant().isEmpty()) continue;
            if (byCountry.computeIfAbsent(l.getCountry(), k -> new TreeSet<>()).add(l.getLanguage())) spread.merge(l.getLanguage(), 1, Integer::sum);
        }
        Map<String, String> table = new HashMap<>();
        for (String s : LANGUAGE_TABLE.split(";")) table.put(s.split(" ")[0], s.split(" ")[1]);
        JsonObject map = new JsonObject();
        for (String iso : Locale.getISOCountries()) {
            if (!byCountry.containsKey(iso)) continue;
            Set<String> candidates = byCountry.get(iso);
            String lang = table.get(iso);
            if (lang == null || !candidates.contains(lang)) {
                lang = candidates.stream().filter(c -> candidates.size() == 1 || !c.equals("en"))
                        .max((a, b) -> spread.get(a) - spread.get(b)).orElse(null);
            }
            if (lang != null) map.addProperty(iso, languageId(lang));
        }
        JsonObject holder = new JsonObject();
        holder.add("defaultLanguageMap", map);
        return holder;
    }
}
