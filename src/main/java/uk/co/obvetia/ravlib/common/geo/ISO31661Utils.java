/*
 * Translates country codes between two-letter and three-letter forms, and turns an integer MCC
 * into either form, using only static lookups with no shared state. The two string converters trim
 * their input, check its length, then walk an if-else chain of case-insensitive comparisons and
 * return an upper-case code, or null when nothing matches. The MCC path starts at fromMccToAlpha2,
 * a switch from int to a two-letter code. The three-letter MCC method feeds that result into
 * convertAlpha2to3. The hex variants first run the int through HexToDec, so a value whose hex
 * digits spell the MCC, such as 0x234, is read as 234 before the lookup. No call order is required
 * and each method can be called on its own.
 */
package uk.co.obvetia.ravlib.common.geo;

/**
 * Holds no fields and builds no objects, so every method is a pure function of its argument and
 * can be called from any thread at the same time without locking. All answers come from literals
 * written into the method bodies. Changing a mapping therefore means editing the matching branch
 * or case label, and for the country converters also the mirror entry in the other chain.
 */
public class ISO31661Utils {

    // ------------------------------------------------------------------------------------------------------------

    public static String convertAlpha2to3(String strValue) {

        // Trimming first lets padded input such as " gb " or "gb\n" reach the two-character test
        // and match. Only leading and trailing whitespace goes; an inner space as in "g b" leaves
        // three characters and the call returns null. A null argument is not checked, so trim
        // throws a NullPointerException before any comparison runs. fromMccToAlpha3 checks for
        // null before it calls here for that reason. The reassignment only changes the local copy
        // of the parameter; the caller's reference is untouched.
        strValue = strValue.trim();

        // The length test rejects wrong-sized input cheaply before the long chain runs. An empty
        // or all-blank string trims to length zero and returns null from the outer else. So does a
        // three-letter code passed by mistake, e.g. "GBR", rather than going through every
        // comparison and failing. Only strings of exactly two characters after trimming reach the
        // lookup.
        if (2 == strValue.length()) {

            // Each branch compares with equalsIgnoreCase, so "gb", "GB" and "Gb" all return "GBR";
            // the result is always the upper-case literal written in the branch, whatever case
            // came in. The branches run top to bottom in order of the two-letter code, so "ad" is
            // found after one comparison and "zw" only after testing every earlier entry. Order
            // does not change which answer comes back unless a key is listed twice, in which case
            // only the first copy could ever match. A two-character string with no entry, such as
            // "xx" or "12", falls through to the final else and yields null.
            if (strValue.equalsIgnoreCase("ad"))
                return "AND";
            else if (strValue.equalsIgnoreCase("ae"))
                return "ARE";
            else if (strValue.equalsIgnoreCase("af"))
                return "AFG";
            else if (strValue.equalsIgnoreCase("ag"))
                return "ATG";
            else if (strValue.equalsIgnoreCase("ai"))
                return "AIA";
            else if (strValue.equalsIgnoreCase("al"))
                return "ALB";
            else if (strValue.equalsIgnoreCase("am"))
                return "ARM";
            else if (strValue.equalsIgnoreCase("ao"))
                return "AGO";
            else if (strValue.equalsIgnoreCase("aq"))
                return "ATA";
            else if (strValue.equalsIgnoreCase("ar"))
                return "ARG";
            else if (strValue.equalsIgnoreCase("as"))
                return "ASM";
            else if (strValue.equalsIgnoreCase("at"))
                return "AUT";
            else if (strValue.equalsIgnoreCase("au"))
                return "AUS";
            else if (strValue.equalsIgnoreCase("aw"))
                return "ABW";
            else if (strValue.equalsIgnoreCase("ax"))
                return "ALA";
            else if (strValue.equalsIgnoreCase("az"))
                return "AZE";
            else if (strValue.equalsIgnoreCase("ba"))
                return "BIH";
            else if (strValue.equalsIgnoreCase("bb"))
                return "BRB";
            else if (strValue.equalsIgnoreCase("bd"))
                return "BGD";
            else if (strValue.equalsIgnoreCase("be"))
                return "BEL";
            else if (strValue.equalsIgnoreCase("bf"))
                return "BFA";
            else if (strValue.equalsIgnoreCase("bg"))
                return "BGR";
            else if (strValue.equalsIgnoreCase("bh"))
                return "BHR";
            else if (strValue.equalsIgnoreCase("bi"))
                return "BDI";
            else if (strValue.equalsIgnoreCase("bj"))
                return "BEN";
            else if (strValue.equalsIgnoreCase("bl"))
                return "BLM";
            else if (strValue.equalsIgnoreCase("bm"))
                return "BMU";
            else if (strValue.equalsIgnoreCase("bn"))
                return "BRN";
            else if (strValue.equalsIgnoreCase("bo"))
                return "BOL";
            else if (strValue.equalsIgnoreCase("bq"))
                return "BES";
            else if (strValue.equalsIgnoreCase("br"))
                return "BRA";
            else if (strValue.equalsIgnoreCase("bs"))
                return "BHS";
            else if (strValue.equalsIgnoreCase("bt"))
                return "BTN";
            else if (strValue.equalsIgnoreCase("bv"))
                return "BVT";
            else if (strValue.equalsIgnoreCase("bw"))
                return "BWA";
            else if (strValue.equalsIgnoreCase("by"))
                return "BLR";
            else if (strValue.equalsIgnoreCase("bz"))
                return "BLZ";
            else if (strValue.equalsIgnoreCase("ca"))
                return "CAN";
            else if (strValue.equalsIgnoreCase("cc"))
                return "CCK";
            else if (strValue.equalsIgnoreCase("cd"))
                return "COD";
            else if (strValue.equalsIgnoreCase("cf"))
                return "CAF";
            else if (strValue.equalsIgnoreCase("cg"))
                return "COG";
            else if (strValue.equalsIgnoreCase("ch"))
                return "CHE";
            else if (strValue.equalsIgnoreCase("ci"))
                return "CIV";
            else if (strValue.equalsIgnoreCase("ck"))
                return "COK";
            else if (strValue.equalsIgnoreCase("cl"))
                return "CHL";
            else if (strValue.equalsIgnoreCase("cm"))
                return "CMR";
            else if (strValue.equalsIgnoreCase("cn"))
                return "CHN";
            else if (strValue.equalsIgnoreCase("co"))
                return "COL";
            else if (strValue.equalsIgnoreCase("cr"))
                return "CRI";
            else if (strValue.equalsIgnoreCase("cu"))
                return "CUB";
            else if (strValue.equalsIgnoreCase("cv"))
                return "CPV";
            else if (strValue.equalsIgnoreCase("cw"))
                return "CUW";
            else if (strValue.equalsIgnoreCase("cx"))
                return "CXR";
            else if (strValue.equalsIgnoreCase("cy"))
                return "CYP";
            else if (strValue.equalsIgnoreCase("cz"))
                return "CZE";
            else if (strValue.equalsIgnoreCase("de"))
                return "DEU";
            else if (strValue.equalsIgnoreCase("dj"))
                return "DJI";
            else if (strValue.equalsIgnoreCase("dk"))
                return "DNK";
            else if (strValue.equalsIgnoreCase("dm"))
                return "DMA";
            else if (strValue.equalsIgnoreCase("do"))
                return "DOM";
            else if (strValue.equalsIgnoreCase("dz"))
                return "DZA";
            else if (strValue.equalsIgnoreCase("ec"))
                return "ECU";
            else if (strValue.equalsIgnoreCase("ee"))
                return "EST";
            else if (strValue.equalsIgnoreCase("eg"))
                return "EGY";
            else if (strValue.equalsIgnoreCase("eh"))
                return "ESH";
            else if (strValue.equalsIgnoreCase("er"))
                return "ERI";
            else if (strValue.equalsIgnoreCase("es"))
                return "ESP";
            else if (strValue.equalsIgnoreCase("et"))
                return "ETH";
            else if (strValue.equalsIgnoreCase("fi"))
                return "FIN";
            else if (strValue.equalsIgnoreCase("fj"))
                return "FJI";
            else if (strValue.equalsIgnoreCase("fk"))
                return "FLK";
            else if (strValue.equalsIgnoreCase("fm"))
                return "FSM";
            else if (strValue.equalsIgnoreCase("fo"))
                return "FRO";
            else if (strValue.equalsIgnoreCase("fr"))
                return "FRA";
            else if (strValue.equalsIgnoreCase("ga"))
                return "GAB";
            else if (strValue.equalsIgnoreCase("gb"))
                return "GBR";
            else if (strValue.equalsIgnoreCase("gd"))
                return "GRD";
            else if (strValue.equalsIgnoreCase("ge"))
                return "GEO";
            else if (strValue.equalsIgnoreCase("gf"))
                return "GUF";
            else if (strValue.equalsIgnoreCase("gg"))
                return "GGY";
            else if (strValue.equalsIgnoreCase("gh"))
                return "GHA";
            else if (strValue.equalsIgnoreCase("gi"))
                return "GIB";
            else if (strValue.equalsIgnoreCase("gl"))
                return "GRL";
            else if (strValue.equalsIgnoreCase("gm"))
                return "GMB";
            else if (strValue.equalsIgnoreCase("gn"))
                return "GIN";
            else if (strValue.equalsIgnoreCase("gp"))
                return "GLP";
            else if (strValue.equalsIgnoreCase("gq"))
                return "GNQ";
            else if (strValue.equalsIgnoreCase("gr"))
                return "GRC";
            else if (strValue.equalsIgnoreCase("gs"))
                return "SGS";
            else if (strValue.equalsIgnoreCase("gt"))
                return "GTM";
            else if (strValue.equalsIgnoreCase("gu"))
                return "GUM";
            else if (strValue.equalsIgnoreCase("gw"))
                return "GNB";
            else if (strValue.equalsIgnoreCase("gy"))
                return "GUY";
            else if (strValue.equalsIgnoreCase("hk"))
                return "HKG";
            else if (strValue.equalsIgnoreCase("hm"))
                return "HMD";
            else if (strValue.equalsIgnoreCase("hn"))
                return "HND";
            else if (strValue.equalsIgnoreCase("hr"))
                return "HRV";
            else if (strValue.equalsIgnoreCase("ht"))
                return "HTI";
            else if (strValue.equalsIgnoreCase("hu"))
                return "HUN";
            else if (strValue.equalsIgnoreCase("id"))
                return "IDN";
            else if (strValue.equalsIgnoreCase("ie"))
                return "IRL";
            else if (strValue.equalsIgnoreCase("il"))
                return "ISR";
            else if (strValue.equalsIgnoreCase("im"))
                return "IMN";
            else if (strValue.equalsIgnoreCase("in"))
                return "IND";
            else if (strValue.equalsIgnoreCase("io"))
                return "IOT";
            else if (strValue.equalsIgnoreCase("iq"))
                return "IRQ";
            else if (strValue.equalsIgnoreCase("ir"))
                return "IRN";
            else if (strValue.equalsIgnoreCase("is"))
                return "ISL";
            else if (strValue.equalsIgnoreCase("it"))
                return "ITA";
            else if (strValue.equalsIgnoreCase("je"))
                return "JEY";
            else if (strValue.equalsIgnoreCase("jm"))
                return "JAM";
            else if (strValue.equalsIgnoreCase("jo"))
                return "JOR";
            else if (strValue.equalsIgnoreCase("jp"))
                return "JPN";
            else if (strValue.equalsIgnoreCase("ke"))
                return "KEN";
            else if (strValue.equalsIgnoreCase("kg"))
                return "KGZ";
            else if (strValue.equalsIgnoreCase("kh"))
                return "KHM";
            else if (strValue.equalsIgnoreCase("ki"))
                return "KIR";
            else if (strValue.equalsIgnoreCase("km"))
                return "COM";
            else if (strValue.equalsIgnoreCase("kn"))
                return "KNA";
            else if (strValue.equalsIgnoreCase("kp"))
                return "PRK";
            else if (strValue.equalsIgnoreCase("kr"))
                return "KOR";
            else if (strValue.equalsIgnoreCase("kw"))
                return "KWT";
            else if (strValue.equalsIgnoreCase("ky"))
                return "CYM";
            else if (strValue.equalsIgnoreCase("kz"))
                return "KAZ";
            else if (strValue.equalsIgnoreCase("la"))
                return "LAO";
            else if (strValue.equalsIgnoreCase("lb"))
                return "LBN";
            else if (strValue.equalsIgnoreCase("lc"))
                return "LCA";
            else if (strValue.equalsIgnoreCase("li"))
                return "LIE";
            else if (strValue.equalsIgnoreCase("lk"))
                return "LKA";
            else if (strValue.equalsIgnoreCase("lr"))
                return "LBR";
            else if (strValue.equalsIgnoreCase("ls"))
                return "LSO";
            else if (strValue.equalsIgnoreCase("lt"))
                return "LTU";
            else if (strValue.equalsIgnoreCase("lu"))
                return "LUX";
            else if (strValue.equalsIgnoreCase("lv"))
                return "LVA";
            else if (strValue.equalsIgnoreCase("ly"))
                return "LBY";
            else if (strValue.equalsIgnoreCase("ma"))
                return "MAR";
            else if (strValue.equalsIgnoreCase("mc"))
                return "MCO";
            else if (strValue.equalsIgnoreCase("md"))
                return "MDA";
            else if (strValue.equalsIgnoreCase("me"))
                return "MNE";
            else if (strValue.equalsIgnoreCase("mf"))
                return "MAF";
            else if (strValue.equalsIgnoreCase("mg"))
                return "MDG";
            else if (strValue.equalsIgnoreCase("mh"))
                return "MHL";
            else if (strValue.equalsIgnoreCase("mk"))
                return "MKD";
            else if (strValue.equalsIgnoreCase("ml"))
                return "MLI";
            else if (strValue.equalsIgnoreCase("mm"))
                return "MMR";
            else if (strValue.equalsIgnoreCase("mn"))
                return "MNG";
            else if (strValue.equalsIgnoreCase("mo"))
                return "MAC";
            else if (strValue.equalsIgnoreCase("mp"))
                return "MNP";
            else if (strValue.equalsIgnoreCase("mq"))
                return "MTQ";
            else if (strValue.equalsIgnoreCase("mr"))
                return "MRT";
            else if (strValue.equalsIgnoreCase("ms"))
                return "MSR";
            else if (strValue.equalsIgnoreCase("mt"))
                return "MLT";
            else if (strValue.equalsIgnoreCase("mu"))
                return "MUS";
            else if (strValue.equalsIgnoreCase("mv"))
                return "MDV";
            else if (strValue.equalsIgnoreCase("mw"))
                return "MWI";
            else if (strValue.equalsIgnoreCase("mx"))
                return "MEX";
            else if (strValue.equalsIgnoreCase("my"))
                return "MYS";
            else if (strValue.equalsIgnoreCase("mz"))
                return "MOZ";
            else if (strValue.equalsIgnoreCase("na"))
                return "NAM";
            else if (strValue.equalsIgnoreCase("nc"))
                return "NCL";
            else if (strValue.equalsIgnoreCase("ne"))
                return "NER";
            else if (strValue.equalsIgnoreCase("nf"))
                return "NFK";
            else if (strValue.equalsIgnoreCase("ng"))
                return "NGA";
            else if (strValue.equalsIgnoreCase("ni"))
                return "NIC";
            else if (strValue.equalsIgnoreCase("nl"))
                return "NLD";
            else if (strValue.equalsIgnoreCase("no"))
                return "NOR";
            else if (strValue.equalsIgnoreCase("np"))
                return "NPL";
            else if (strValue.equalsIgnoreCase("nr"))
                return "NRU";
            else if (strValue.equalsIgnoreCase("nu"))
                return "NIU";
            else if (strValue.equalsIgnoreCase("nz"))
                return "NZL";
            else if (strValue.equalsIgnoreCase("om"))
                return "OMN";
            else if (strValue.equalsIgnoreCase("pa"))
                return "PAN";
            else if (strValue.equalsIgnoreCase("pe"))
                return "PER";
            else if (strValue.equalsIgnoreCase("pf"))
                return "PYF";
            else if (strValue.equalsIgnoreCase("pg"))
                return "PNG";
            else if (strValue.equalsIgnoreCase("ph"))
                return "PHL";
            else if (strValue.equalsIgnoreCase("pk"))
                return "PAK";
            else if (strValue.equalsIgnoreCase("pl"))
                return "POL";
            else if (strValue.equalsIgnoreCase("pm"))
                return "SPM";
            else if (strValue.equalsIgnoreCase("pn"))
                return "PCN";
            else if (strValue.equalsIgnoreCase("pr"))
                return "PRI";
            else if (strValue.equalsIgnoreCase("ps"))
                return "PSE";
            else if (strValue.equalsIgnoreCase("pt"))
                return "PRT";
            else if (strValue.equalsIgnoreCase("pw"))
                return "PLW";
            else if (strValue.equalsIgnoreCase("py"))
                return "PRY";
            else if (strValue.equalsIgnoreCase("qa"))
                return "QAT";
            else if (strValue.equalsIgnoreCase("re"))
                return "REU";
            else if (strValue.equalsIgnoreCase("ro"))
                return "ROU";
            else if (strValue.equalsIgnoreCase("rs"))
                return "SRB";
            else if (strValue.equalsIgnoreCase("ru"))
                return "RUS";
            else if (strValue.equalsIgnoreCase("rw"))
                return "RWA";
            else if (strValue.equalsIgnoreCase("sa"))
                return "SAU";
            else if (strValue.equalsIgnoreCase("sb"))
                return "SLB";
            else if (strValue.equalsIgnoreCase("sc"))
                return "SYC";
            else if (strValue.equalsIgnoreCase("sd"))
                return "SDN";
            else if (strValue.equalsIgnoreCase("se"))
                return "SWE";
            else if (strValue.equalsIgnoreCase("sg"))
                return "SGP";
            else if (strValue.equalsIgnoreCase("sh"))
                return "SHN";
            else if (strValue.equalsIgnoreCase("si"))
                return "SVN";
            else if (strValue.equalsIgnoreCase("sj"))
                return "SJM";
            else if (strValue.equalsIgnoreCase("sk"))
                return "SVK";
            else if (strValue.equalsIgnoreCase("sl"))
                return "SLE";
            else if (strValue.equalsIgnoreCase("sm"))
                return "SMR";
            else if (strValue.equalsIgnoreCase("sn"))
                return "SEN";
            else if (strValue.equalsIgnoreCase("so"))
                return "SOM";
            else if (strValue.equalsIgnoreCase("sr"))
                return "SUR";
            else if (strValue.equalsIgnoreCase("ss"))
                return "SSD";
            else if (strValue.equalsIgnoreCase("st"))
                return "STP";
            else if (strValue.equalsIgnoreCase("sv"))
                return "SLV";
            else if (strValue.equalsIgnoreCase("sx"))
                return "SXM";
            else if (strValue.equalsIgnoreCase("sy"))
                return "SYR";
            else if (strValue.equalsIgnoreCase("sz"))
                return "SWZ";
            else if (strValue.equalsIgnoreCase("tc"))
                return "TCA";
            else if (strValue.equalsIgnoreCase("td"))
                return "TCD";
            else if (strValue.equalsIgnoreCase("tf"))
                return "ATF";
            else if (strValue.equalsIgnoreCase("tg"))
                return "TGO";
            else if (strValue.equalsIgnoreCase("th"))
                return "THA";
            else if (strValue.equalsIgnoreCase("tj"))
                return "TJK";
            else if (strValue.equalsIgnoreCase("tk"))
                return "TKL";
            else if (strValue.equalsIgnoreCase("tl"))
                return "TLS";
            else if (strValue.equalsIgnoreCase("tm"))
                return "TKM";
            else if (strValue.equalsIgnoreCase("tn"))
                return "TUN";
            else if (strValue.equalsIgnoreCase("to"))
                return "TON";
            else if (strValue.equalsIgnoreCase("tr"))
                return "TUR";
            else if (strValue.equalsIgnoreCase("tt"))
                return "TTO";
            else if (strValue.equalsIgnoreCase("tv"))
                return "TUV";
            else if (strValue.equalsIgnoreCase("tw"))
                return "TWN";
            else if (strValue.equalsIgnoreCase("tz"))
                return "TZA";
            else if (strValue.equalsIgnoreCase("ua"))
                return "UKR";
            else if (strValue.equalsIgnoreCase("ug"))
                return "UGA";
            else if (strValue.equalsIgnoreCase("um"))
                return "UMI";
            else if (strValue.equalsIgnoreCase("us"))
                return "USA";
            else if (strValue.equalsIgnoreCase("uy"))
                return "URY";
            else if (strValue.equalsIgnoreCase("uz"))
                return "UZB";
            else if (strValue.equalsIgnoreCase("va"))
                return "VAT";
            else if (strValue.equalsIgnoreCase("vc"))
                return "VCT";
            else if (strValue.equalsIgnoreCase("ve"))
                return "VEN";
            else if (strValue.equalsIgnoreCase("vg"))
                return "VGB";
            else if (strValue.equalsIgnoreCase("vi"))
                return "VIR";
            else if (strValue.equalsIgnoreCase("vn"))
                return "VNM";
            else if (strValue.equalsIgnoreCase("vu"))
                return "VUT";
            else if (strValue.equalsIgnoreCase("wf"))
                return "WLF";
            else if (strValue.equalsIgnoreCase("ws"))
                return "WSM";
            else if (strValue.equalsIgnoreCase("ye"))
                return "YEM";
            else if (strValue.equalsIgnoreCase("yt"))
                return "MYT";
            else if (strValue.equalsIgnoreCase("za"))
                return "ZAF";
            else if (strValue.equalsIgnoreCase("zm"))
                return "ZMB";
            else if (strValue.equalsIgnoreCase("zw"))
                return "ZWE";
            else
                return null;  // not found
        } else
            return null;
    }

    // ------------------------------------------------------------------------------------------------------------

    public static String convertAlpha3to2(String strValue) {

        // Mirrors convertAlpha2to3 in the other direction and applies the same whitespace
        // trimming, so " usa " becomes "usa" and returns "US". A null argument throws a
        // NullPointerException from trim, because nothing guards against it here. The method only
        // reassigns its own parameter, so the caller's string is not changed. The result is an
        // upper-case two-letter literal, or null if the input is the wrong length or has no entry.
        strValue = strValue.trim();

        // Only a string of exactly three characters after trimming is looked up. A two-letter code
        // such as "GB", an empty string or a longer name returns null from the outer else without
        // running any comparison. Digit codes of the right length, such as "826", also pass this
        // test but then match no branch and come back as null.
        if (3 == strValue.length()) {

            // The branches follow the order of the two-letter result, not of the three-letter key,
            // which is why "com" sits among the K entries and returns "KM". Matching is
            // case-insensitive, so "COM" and "Com" give the same answer. Each branch here pairs
            // with a branch in convertAlpha2to3; for example "gb" gives "GBR" there and "gbr"
            // gives "GB" here. When adding a country, put the pair into both chains, or a round
            // trip through the two methods will return null for it.
            if (strValue.equalsIgnoreCase("and"))
                return "AD";
            else if (strValue.equalsIgnoreCase("are"))
                return "AE";
            else if (strValue.equalsIgnoreCase("afg"))
                return "AF";
            else if (strValue.equalsIgnoreCase("atg"))
                return "AG";
            else if (strValue.equalsIgnoreCase("aia"))
                return "AI";
            else if (strValue.equalsIgnoreCase("alb"))
                return "AL";
            else if (strValue.equalsIgnoreCase("arm"))
                return "AM";
            else if (strValue.equalsIgnoreCase("ago"))
                return "AO";
            else if (strValue.equalsIgnoreCase("ata"))
                return "AQ";
            else if (strValue.equalsIgnoreCase("arg"))
                return "AR";
            else if (strValue.equalsIgnoreCase("asm"))
                return "AS";
            else if (strValue.equalsIgnoreCase("aut"))
                return "AT";
            else if (strValue.equalsIgnoreCase("aus"))
                return "AU";
            else if (strValue.equalsIgnoreCase("abw"))
                return "AW";
            else if (strValue.equalsIgnoreCase("ala"))
                return "AX";
            else if (strValue.equalsIgnoreCase("aze"))
                return "AZ";
            else if (strValue.equalsIgnoreCase("bih"))
                return "BA";
            else if (strValue.equalsIgnoreCase("brb"))
                return "BB";
            else if (strValue.equalsIgnoreCase("bgd"))
                return "BD";
            else if (strValue.equalsIgnoreCase("bel"))
                return "BE";
            else if (strValue.equalsIgnoreCase("bfa"))
                return "BF";
            else if (strValue.equalsIgnoreCase("bgr"))
                return "BG";
            else if (strValue.equalsIgnoreCase("bhr"))
                return "BH";
            else if (strValue.equalsIgnoreCase("bdi"))
                return "BI";
            else if (strValue.equalsIgnoreCase("ben"))
                return "BJ";
            else if (strValue.equalsIgnoreCase("blm"))
                return "BL";
            else if (strValue.equalsIgnoreCase("bmu"))
                return "BM";
            else if (strValue.equalsIgnoreCase("brn"))
                return "BN";
            else if (strValue.equalsIgnoreCase("bol"))
                return "BO";
            else if (strValue.equalsIgnoreCase("bes"))
                return "BQ";
            else if (strValue.equalsIgnoreCase("bra"))
                return "BR";
            else if (strValue.equalsIgnoreCase("bhs"))
                return "BS";
            else if (strValue.equalsIgnoreCase("btn"))
                return "BT";
            else if (strValue.equalsIgnoreCase("bvt"))
                return "BV";
            else if (strValue.equalsIgnoreCase("bwa"))
                return "BW";
            else if (strValue.equalsIgnoreCase("blr"))
                return "BY";
            else if (strValue.equalsIgnoreCase("blz"))
                return "BZ";
            else if (strValue.equalsIgnoreCase("can"))
                return "CA";
            else if (strValue.equalsIgnoreCase("cck"))
                return "CC";
            else if (strValue.equalsIgnoreCase("cod"))
                return "CD";
            else if (strValue.equalsIgnoreCase("caf"))
                return "CF";
            else if (strValue.equalsIgnoreCase("cog"))
                return "CG";
            else if (strValue.equalsIgnoreCase("che"))
                return "CH";
            else if (strValue.equalsIgnoreCase("civ"))
                return "CI";
            else if (strValue.equalsIgnoreCase("cok"))
                return "CK";
            else if (strValue.equalsIgnoreCase("chl"))
                return "CL";
            else if (strValue.equalsIgnoreCase("cmr"))
                return "CM";
            else if (strValue.equalsIgnoreCase("chn"))
                return "CN";
            else if (strValue.equalsIgnoreCase("col"))
                return "CO";
            else if (strValue.equalsIgnoreCase("cri"))
                return "CR";
            else if (strValue.equalsIgnoreCase("cub"))
                return "CU";
            else if (strValue.equalsIgnoreCase("cpv"))
                return "CV";
            else if (strValue.equalsIgnoreCase("cuw"))
                return "CW";
            else if (strValue.equalsIgnoreCase("cxr"))
                return "CX";
            else if (strValue.equalsIgnoreCase("cyp"))
                return "CY";
            else if (strValue.equalsIgnoreCase("cze"))
                return "CZ";
            else if (strValue.equalsIgnoreCase("deu"))
                return "DE";
            else if (strValue.equalsIgnoreCase("dji"))
                return "DJ";
            else if (strValue.equalsIgnoreCase("dnk"))
                return "DK";
            else if (strValue.equalsIgnoreCase("dma"))
                return "DM";
            else if (strValue.equalsIgnoreCase("dom"))
                return "DO";
            else if (strValue.equalsIgnoreCase("dza"))
                return "DZ";
            else if (strValue.equalsIgnoreCase("ecu"))
                return "EC";
            else if (strValue.equalsIgnoreCase("est"))
                return "EE";
            else if (strValue.equalsIgnoreCase("egy"))
                return "EG";
            else if (strValue.equalsIgnoreCase("esh"))
                return "EH";
            else if (strValue.equalsIgnoreCase("eri"))
                return "ER";
            else if (strValue.equalsIgnoreCase("esp"))
                return "ES";
            else if (strValue.equalsIgnoreCase("eth"))
                return "ET";
            else if (strValue.equalsIgnoreCase("fin"))
                return "FI";
            else if (strValue.equalsIgnoreCase("fji"))
                return "FJ";
            else if (strValue.equalsIgnoreCase("flk"))
                return "FK";
            else if (strValue.equalsIgnoreCase("fsm"))
                return "FM";
            else if (strValue.equalsIgnoreCase("fro"))
                return "FO";
            else if (strValue.equalsIgnoreCase("fra"))
                return "FR";
            else if (strValue.equalsIgnoreCase("gab"))
                return "GA";
            else if (strValue.equalsIgnoreCase("gbr"))
                return "GB";
            else if (strValue.equalsIgnoreCase("grd"))
                return "GD";
            else if (strValue.equalsIgnoreCase("geo"))
                return "GE";
            else if (strValue.equalsIgnoreCase("guf"))
                return "GF";
            else if (strValue.equalsIgnoreCase("ggy"))
                return "GG";
            else if (strValue.equalsIgnoreCase("gha"))
                return "GH";
            else if (strValue.equalsIgnoreCase("gib"))
                return "GI";
            else if (strValue.equalsIgnoreCase("grl"))
                return "GL";
            else if (strValue.equalsIgnoreCase("gmb"))
                return "GM";
            else if (strValue.equalsIgnoreCase("gin"))
                return "GN";
            else if (strValue.equalsIgnoreCase("glp"))
                return "GP";
            else if (strValue.equalsIgnoreCase("gnq"))
                return "GQ";
            else if (strValue.equalsIgnoreCase("grc"))
                return "GR";
            else if (strValue.equalsIgnoreCase("sgs"))
                return "GS";
            else if (strValue.equalsIgnoreCase("gtm"))
                return "GT";
            else if (strValue.equalsIgnoreCase("gum"))
                return "GU";
            else if (strValue.equalsIgnoreCase("gnb"))
                return "GW";
            else if (strValue.equalsIgnoreCase("guy"))
                return "GY";
            else if (strValue.equalsIgnoreCase("hkg"))
                return "HK";
            else if (strValue.equalsIgnoreCase("hmd"))
                return "HM";
            else if (strValue.equalsIgnoreCase("hnd"))
                return "HN";
            else if (strValue.equalsIgnoreCase("hrv"))
                return "HR";
            else if (strValue.equalsIgnoreCase("hti"))
                return "HT";
            else if (strValue.equalsIgnoreCase("hun"))
                return "HU";
            else if (strValue.equalsIgnoreCase("idn"))
                return "ID";
            else if (strValue.equalsIgnoreCase("irl"))
                return "IE";
            else if (strValue.equalsIgnoreCase("isr"))
                return "IL";
            else if (strValue.equalsIgnoreCase("imn"))
                return "IM";
            else if (strValue.equalsIgnoreCase("ind"))
                return "IN";
            else if (strValue.equalsIgnoreCase("iot"))
                return "IO";
            else if (strValue.equalsIgnoreCase("irq"))
                return "IQ";
            else if (strValue.equalsIgnoreCase("irn"))
                return "IR";
            else if (strValue.equalsIgnoreCase("isl"))
                return "IS";
            else if (strValue.equalsIgnoreCase("ita"))
                return "IT";
            else if (strValue.equalsIgnoreCase("jey"))
                return "JE";
            else if (strValue.equalsIgnoreCase("jam"))
                return "JM";
            else if (strValue.equalsIgnoreCase("jor"))
                return "JO";
            else if (strValue.equalsIgnoreCase("jpn"))
                return "JP";
            else if (strValue.equalsIgnoreCase("ken"))
                return "KE";
            else if (strValue.equalsIgnoreCase("kgz"))
                return "KG";
            else if (strValue.equalsIgnoreCase("khm"))
                return "KH";
            else if (strValue.equalsIgnoreCase("kir"))
                return "KI";
            else if (strValue.equalsIgnoreCase("com"))
                return "KM";
            else if (strValue.equalsIgnoreCase("kna"))
                return "KN";
            else if (strValue.equalsIgnoreCase("prk"))
                return "KP";
            else if (strValue.equalsIgnoreCase("kor"))
                return "KR";
            else if (strValue.equalsIgnoreCase("kwt"))
                return "KW";
            else if (strValue.equalsIgnoreCase("cym"))
                return "KY";
            else if (strValue.equalsIgnoreCase("kaz"))
                return "KZ";
            else if (strValue.equalsIgnoreCase("lao"))
                return "LA";
            else if (strValue.equalsIgnoreCase("lbn"))
                return "LB";
            else if (strValue.equalsIgnoreCase("lca"))
                return "LC";
            else if (strValue.equalsIgnoreCase("lie"))
                return "LI";
            else if (strValue.equalsIgnoreCase("lka"))
                return "LK";
            else if (strValue.equalsIgnoreCase("lbr"))
                return "LR";
            else if (strValue.equalsIgnoreCase("lso"))
                return "LS";
            else if (strValue.equalsIgnoreCase("ltu"))
                return "LT";
            else if (strValue.equalsIgnoreCase("lux"))
                return "LU";
            else if (strValue.equalsIgnoreCase("lva"))
                return "LV";
            else if (strValue.equalsIgnoreCase("lby"))
                return "LY";
            else if (strValue.equalsIgnoreCase("mar"))
                return "MA";
            else if (strValue.equalsIgnoreCase("mco"))
                return "MC";
            else if (strValue.equalsIgnoreCase("mda"))
                return "MD";
            else if (strValue.equalsIgnoreCase("mne"))
                return "ME";
            else if (strValue.equalsIgnoreCase("maf"))
                return "MF";
            else if (strValue.equalsIgnoreCase("mdg"))
                return "MG";
            else if (strValue.equalsIgnoreCase("mhl"))
                return "MH";
            else if (strValue.equalsIgnoreCase("mkd"))
                return "MK";
            else if (strValue.equalsIgnoreCase("mli"))
                return "ML";
            else if (strValue.equalsIgnoreCase("mmr"))
                return "MM";
            else if (strValue.equalsIgnoreCase("mng"))
                return "MN";
            else if (strValue.equalsIgnoreCase("mac"))
                return "MO";
            else if (strValue.equalsIgnoreCase("mnp"))
                return "MP";
            else if (strValue.equalsIgnoreCase("mtq"))
                return "MQ";
            else if (strValue.equalsIgnoreCase("mrt"))
                return "MR";
            else if (strValue.equalsIgnoreCase("msr"))
                return "MS";
            else if (strValue.equalsIgnoreCase("mlt"))
                return "MT";
            else if (strValue.equalsIgnoreCase("mus"))
                return "MU";
            else if (strValue.equalsIgnoreCase("mdv"))
                return "MV";
            else if (strValue.equalsIgnoreCase("mwi"))
                return "MW";
            else if (strValue.equalsIgnoreCase("mex"))
                return "MX";
            else if (strValue.equalsIgnoreCase("mys"))
                return "MY";
            else if (strValue.equalsIgnoreCase("moz"))
                return "MZ";
            else if (strValue.equalsIgnoreCase("nam"))
                return "NA";
            else if (strValue.equalsIgnoreCase("ncl"))
                return "NC";
            else if (strValue.equalsIgnoreCase("ner"))
                return "NE";
            else if (strValue.equalsIgnoreCase("nfk"))
                return "NF";
            else if (strValue.equalsIgnoreCase("nga"))
                return "NG";
            else if (strValue.equalsIgnoreCase("nic"))
                return "NI";
            else if (strValue.equalsIgnoreCase("nld"))
                return "NL";
            else if (strValue.equalsIgnoreCase("nor"))
                return "NO";
            else if (strValue.equalsIgnoreCase("npl"))
                return "NP";
            else if (strValue.equalsIgnoreCase("nru"))
                return "NR";
            else if (strValue.equalsIgnoreCase("niu"))
                return "NU";
            else if (strValue.equalsIgnoreCase("nzl"))
                return "NZ";
            else if (strValue.equalsIgnoreCase("omn"))
                return "OM";
            else if (strValue.equalsIgnoreCase("pan"))
                return "PA";
            else if (strValue.equalsIgnoreCase("per"))
                return "PE";
            else if (strValue.equalsIgnoreCase("pyf"))
                return "PF";
            else if (strValue.equalsIgnoreCase("png"))
                return "PG";
            else if (strValue.equalsIgnoreCase("phl"))
                return "PH";
            else if (strValue.equalsIgnoreCase("pak"))
                return "PK";
            else if (strValue.equalsIgnoreCase("pol"))
                return "PL";
            else if (strValue.equalsIgnoreCase("spm"))
                return "PM";
            else if (strValue.equalsIgnoreCase("pcn"))
                return "PN";
            else if (strValue.equalsIgnoreCase("pri"))
                return "PR";
            else if (strValue.equalsIgnoreCase("pse"))
                return "PS";
            else if (strValue.equalsIgnoreCase("prt"))
                return "PT";
            else if (strValue.equalsIgnoreCase("plw"))
                return "PW";
            else if (strValue.equalsIgnoreCase("pry"))
                return "PY";
            else if (strValue.equalsIgnoreCase("qat"))
                return "QA";
            else if (strValue.equalsIgnoreCase("reu"))
                return "RE";
            else if (strValue.equalsIgnoreCase("rou"))
                return "RO";
            else if (strValue.equalsIgnoreCase("srb"))
                return "RS";
            else if (strValue.equalsIgnoreCase("rus"))
                return "RU";
            else if (strValue.equalsIgnoreCase("rwa"))
                return "RW";
            else if (strValue.equalsIgnoreCase("sau"))
                return "SA";
            else if (strValue.equalsIgnoreCase("slb"))
                return "SB";
            else if (strValue.equalsIgnoreCase("syc"))
                return "SC";
            else if (strValue.equalsIgnoreCase("sdn"))
                return "SD";
            else if (strValue.equalsIgnoreCase("swe"))
                return "SE";
            else if (strValue.equalsIgnoreCase("sgp"))
                return "SG";
            else if (strValue.equalsIgnoreCase("shn"))
                return "SH";
            else if (strValue.equalsIgnoreCase("svn"))
                return "SI";
            else if (strValue.equalsIgnoreCase("sjm"))
                return "SJ";
            else if (strValue.equalsIgnoreCase("svk"))
                return "SK";
            else if (strValue.equalsIgnoreCase("sle"))
                return "SL";
            else if (strValue.equalsIgnoreCase("smr"))
                return "SM";
            else if (strValue.equalsIgnoreCase("sen"))
                return "SN";
            else if (strValue.equalsIgnoreCase("som"))
                return "SO";
            else if (strValue.equalsIgnoreCase("sur"))
                return "SR";
            else if (strValue.equalsIgnoreCase("ssd"))
                return "SS";
            else if (strValue.equalsIgnoreCase("stp"))
                return "ST";
            else if (strValue.equalsIgnoreCase("slv"))
                return "SV";
            else if (strValue.equalsIgnoreCase("sxm"))
                return "SX";
            else if (strValue.equalsIgnoreCase("syr"))
                return "SY";
            else if (strValue.equalsIgnoreCase("swz"))
                return "SZ";
            else if (strValue.equalsIgnoreCase("tca"))
                return "TC";
            else if (strValue.equalsIgnoreCase("tcd"))
                return "TD";
            else if (strValue.equalsIgnoreCase("atf"))
                return "TF";
            else if (strValue.equalsIgnoreCase("tgo"))
                return "TG";
            else if (strValue.equalsIgnoreCase("tha"))
                return "TH";
            else if (strValue.equalsIgnoreCase("tjk"))
                return "TJ";
            else if (strValue.equalsIgnoreCase("tkl"))
                return "TK";
            else if (strValue.equalsIgnoreCase("tls"))
                return "TL";
            else if (strValue.equalsIgnoreCase("tkm"))
                return "TM";
            else if (strValue.equalsIgnoreCase("tun"))
                return "TN";
            else if (strValue.equalsIgnoreCase("ton"))
                return "TO";
            else if (strValue.equalsIgnoreCase("tur"))
                return "TR";
            else if (strValue.equalsIgnoreCase("tto"))
                return "TT";
            else if (strValue.equalsIgnoreCase("tuv"))
                return "TV";
            else if (strValue.equalsIgnoreCase("twn"))
                return "TW";
            else if (strValue.equalsIgnoreCase("tza"))
                return "TZ";
            else if (strValue.equalsIgnoreCase("ukr"))
                return "UA";
            else if (strValue.equalsIgnoreCase("uga"))
                return "UG";
            else if (strValue.equalsIgnoreCase("umi"))
                return "UM";
            else if (strValue.equalsIgnoreCase("usa"))
                return "US";
            else if (strValue.equalsIgnoreCase("ury"))
                return "UY";
            else if (strValue.equalsIgnoreCase("uzb"))
                return "UZ";
            else if (strValue.equalsIgnoreCase("vat"))
                return "VA";
            else if (strValue.equalsIgnoreCase("vct"))
                return "VC";
            else if (strValue.equalsIgnoreCase("ven"))
                return "VE";
            else if (strValue.equalsIgnoreCase("vgb"))
                return "VG";
            else if (strValue.equalsIgnoreCase("vir"))
                return "VI";
            else if (strValue.equalsIgnoreCase("vnm"))
                return "VN";
            else if (strValue.equalsIgnoreCase("vut"))
                return "VU";
            else if (strValue.equalsIgnoreCase("wlf"))
                return "WF";
            else if (strValue.equalsIgnoreCase("wsm"))
                return "WS";
            else if (strValue.equalsIgnoreCase("yem"))
                return "YE";
            else if (strValue.equalsIgnoreCase("myt"))
                return "YT";
            else if (strValue.equalsIgnoreCase("zaf"))
                return "ZA";
            else if (strValue.equalsIgnoreCase("zmb"))
                return "ZM";
            else if (strValue.equalsIgnoreCase("zwe"))
                return "ZW";
            else
                return null;  // not found
        } else
            return null;
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Reads the hex digits of n as a decimal number (e.g. 0x234 becomes 234).
     * Returns -1 if the hex form contains a digit a-f.
     */
    private static int HexToDec(int n) {

        // toHexString prints n in lower-case base 16 with no prefix and no leading zeros. So
        // 0x234, which is the int 564, gives "234", and 0x41A gives "41a". Zero gives "0". A
        // negative n is printed as its 32-bit two's-complement form, always eight digits, e.g. -1
        // gives "ffffffff". That negative form is why a negative n only rarely parses as decimal.
        String strHex = Integer.toHexString(n);
        // -1 is the value returned when parsing fails. No case label in fromMccToAlpha2 is -1, so
        // a failed conversion always ends as null in the public hex methods instead of being
        // passed along as an exception.
        int result = -1;

        // The decimal parse is the only step that can throw, and its exception is swallowed so the
        // method can report failure through the return value. Only NumberFormatException is
        // caught, which is the exception parseInt throws for text it cannot read as base 10.
        try {
            // Reading the hex text as base 10 succeeds only when every hex digit is 0 to 9. So
            // "234" becomes 234, while "41a" throws and leaves result at -1. The hex text has at
            // most eight digits, and the largest all-decimal one, "99999999", is 99,999,999, well
            // inside int range, so the parse cannot overflow. A negative input whose hex form
            // happens to be all decimal digits, such as 0x80000000 printing as "80000000", parses
            // to 80,000,000. That value then finds no case in the MCC switch.
            result = Integer.parseInt(strHex, 10);
        } catch (NumberFormatException e) {  // catches null as well
        }

        // Returns either the decimal reading of the hex digits or -1. Callers pass the value
        // straight to fromMccToAlpha2 without checking it, relying on -1 having no case there.
        return result;
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Get alpha2 code from mcc.
     */
    public static String fromMccToAlpha2(int nMCC) {

        // The switch jumps straight to the matching label, so, unlike the if-else chains above,
        // lookup time does not grow with the number of entries. The order of labels does not
        // matter. A repeated label is a compile error, which stops the same MCC from being given
        // two countries by mistake. Every case returns directly, so there is no fall-through
        // between cases. Any unlisted value, including 0, negative numbers and the -1 from
        // HexToDec, reaches default.
        switch (nMCC) {

            // 412 is placed ahead of the 2xx block instead of in numeric order. Since a switch
            // matches by value, where it sits has no effect on the result. Through the hex path,
            // 0x412 prints as "412" and also reaches this case.
            case 412:
                return "AF";
            // The 2xx block runs from here to 297 with gaps. A missing value such as 203 or 296 is
            // not a typo the compiler can catch; it simply falls to default and the caller gets
            // null.
            case 202:
                return "GR";
            case 204:
                return "NL";
            case 206:
                return "BE";
            case 208:
                return "FR";
            case 212:
                return "MC";
            // Returns "AD", which convertAlpha2to3 maps to "AND". In the three-letter direction,
            // convertAlpha3to2 must be given "and" to come back here, showing that the
            // three-letter form can collide with ordinary English words in user input.
            case 213:
                return "AD";
            case 214:
                return "ES";
            case 216:
                return "HU";
            case 218:
                return "BA";
            case 219:
                return "HR";
            case 220:
                return "RS";
            case 222:
                return "IT";
            case 225:
                return "VA";
            case 226:
                return "RO";
            case 228:
                return "CH";
            case 230:
                return "CZ";
            case 231:
                return "SK";
            case 232:
                return "AT";
            // 234 and the next label 235 both give "GB". A country can therefore own more than one
            // MCC here, so any reverse lookup from a country code back to a single MCC would have
            // to choose one of them.
            case 234:
                return "GB";
            // Worked hex example: fromHexMccToAlpha2(0x235) turns 0x235 into the text "235", then
            // into the int 235, and this case returns "GB". fromHexMccToAlpha3(0x235) then adds
            // convertAlpha2to3 and returns "GBR".
            case 235:
                return "GB";
            case 238:
                return "DK";
            case 240:
                return "SE";
            case 242:
                return "NO";
            case 244:
                return "FI";
            case 246:
                return "LT";
            case 247:
                return "LV";
            case 248:
                return "EE";
            // Gaps between labels are meaningful: 251 to 254 are absent, so those values return
            // null while 250 and 255 are both mapped. When adding an entry, check it does not
            // reuse an existing label, because the compiler will reject the switch.
            case 250:
                return "RU";
            case 255:
                return "UA";
            case 257:
                return "BY";
            case 259:
                return "MD";
            case 260:
                return "PL";
            case 262:
                return "DE";
            case 266:
                return "GI";
            case 268:
                return "PT";
            case 270:
                return "LU";
            case 272:
                return "IE";
            case 274:
                return "IS";
            case 276:
                return "AL";
            case 278:
                return "MT";
            case 280:
                return "CY";
            case 282:
                return "GE";
            case 283:
                return "AM";
            case 284:
                return "BG";
            case 286:
                return "TR";
            case 288:
                return "FO";
            case 290:
                return "GL";
            case 292:
                return "SM";
            case 293:
                return "SI";
            case 294:
                return "MK";
            case 295:
                return "LI";
            case 297:
                return "ME";
            // The 3xx block starts here. The run 310 through 316 below shows the widest range of
            // labels that share one answer in this switch.
            case 302:
                return "CA";
            case 308:
                return "PM";
            // 310 to 316 all return "US", so seven separate labels lead to the same answer. Hex
            // example: 0x310 prints as "310", parses to 310 and lands here. Any of 0x311 to 0x316
            // does the same through its own label.
            case 310:
                return "US";
            case 311:
                return "US";
            case 312:
                return "US";
            case 313:
                return "US";
            case 314:
                return "US";
            case 315:
                return "US";
            case 316:
                return "US";
            // 330 and 332 return "PR" and "VI", which are two-letter codes of their own rather
            // than "US". Callers that group results by country get separate groups for these
            // values.
            case 330:
                return "PR";
            case 332:
                return "VI";
            case 334:
                return "MX";
            case 338:
                return "JM";
            case 340:
                return "GP";
            case 342:
                return "BB";
            case 344:
                return "AG";
            case 346:
                return "KY";
            case 348:
                return "VG";
            case 350:
                return "BM";
            case 352:
                return "GD";
            case 354:
                return "MS";
            case 356:
                return "KN";
            case 358:
                return "LC";
            case 360:
                return "VC";
            case 362:
                return "CW";
            case 363:
                return "AW";
            case 364:
                return "BS";
            case 365:
                return "AI";
            case 366:
                return "DM";
            case 368:
                return "CU";
            case 370:
                return "DO";
            case 372:
                return "HT";
            case 374:
                return "TT";
            case 376:
                return "TC";
            // The 4xx block starts here and runs to 472 with gaps. Values from 407 to 409, and
            // 411, return null.
            case 400:
                return "AZ";
            case 401:
                return "KZ";
            case 402:
                return "BT";
            // 404, 405 and 406 all return "IN". Hex input 0x404 becomes 404 by the digit reading
            // and lands here.
            case 404:
                return "IN";
            case 405:
                return "IN";
            case 406:
                return "IN";
            case 410:
                return "PK";
            case 413:
                return "LK";
            case 414:
                return "MM";
            case 415:
                return "LB";
            case 416:
                return "JO";
            case 417:
                return "SY";
            case 418:
                return "IQ";
            case 419:
                return "KW";
            case 420:
                return "SA";
            case 421:
                return "YE";
            case 422:
                return "OM";
            // "AE" comes back for 424 here and again for 430 and 431 below, so three labels that
            // are not next to each other share one country.
            case 424:
                return "AE";
            case 425:
                return "IL";
            case 426:
                return "BH";
            case 427:
                return "QA";
            case 428:
                return "MN";
            case 429:
                return "NP";
            // Second of the three labels returning "AE". Because the switch matches exact values,
            // 429 between them returns "NP" and is not affected.
            case 430:
                return "AE";
            case 431:
                return "AE";
            case 432:
                return "IR";
            case 434:
                return "UZ";
            case 436:
                return "TJ";
            case 437:
                return "KG";
            case 438:
                return "TM";
            // 440 and 441 both return "JP".
            case 440:
                return "JP";
            case 441:
                return "JP";
            // Hex input 0x450 reads as 450 and returns "KR". convertAlpha2to3 would then turn this
            // into "KOR".
            case 450:
                return "KR";
            case 452:
                return "VN";
            case 454:
                return "HK";
            case 455:
                return "MO";
            case 456:
                return "KH";
            case 457:
                return "LA";
            // 460 and 461 both return "CN". 462 to 465 have no label and return null.
            case 460:
                return "CN";
            case 461:
                return "CN";
            // "TW" is returned as its own two-letter code, separate from the "CN" entries above;
            // convertAlpha2to3 maps it to "TWN".
            case 466:
                return "TW";
            case 467:
                return "KP";
            case 470:
                return "BD";
            case 472:
                return "MV";
            // The 5xx block starts at 502. 500 and 501 have no label, so they, and hex inputs
            // 0x500 and 0x501, return null.
            case 502:
                return "MY";
            case 505:
                return "AU";
            case 510:
                return "ID";
            case 514:
                return "TL";
            case 515:
                return "PH";
            case 520:
                return "TH";
            case 525:
                return "SG";
            case 528:
                return "BN";
            case 530:
                return "NZ";
            case 534:
                return "MP";
            case 535:
                return "GU";
            case 536:
                return "NR";
            case 537:
                return "PG";
            case 539:
                return "TO";
            case 540:
                return "SB";
            case 541:
                return "VU";
            case 542:
                return "FJ";
            case 543:
                return "WF";
            case 544:
                return "AS";
            case 545:
                return "KI";
            case 546:
                return "NC";
            case 547:
                return "PF";
            case 548:
                return "CK";
            case 549:
                return "WS";
            case 550:
                return "FM";
            case 551:
                return "MH";
            case 552:
                return "PW";
            // 555 is the last entry of the 5xx block; anything from 556 to 601 returns null.
            case 555:
                return "NU";
            // The 6xx block runs almost without gaps from 602 to 657. The missing labels 644 and
            // 656 return null, so the run is not a formula that could be replaced by arithmetic on
            // the value.
            case 602:
                return "EG";
            case 603:
                return "DZ";
            case 604:
                return "MA";
            case 605:
                return "TN";
            case 606:
                return "LY";
            case 607:
                return "GM";
            case 608:
                return "SN";
            case 609:
                return "MR";
            case 610:
                return "ML";
            case 611:
                return "GN";
            case 612:
                return "CI";
            case 613:
                return "BF";
            case 614:
                return "NE";
            case 615:
                return "TG";
            case 616:
                return "BJ";
            case 617:
                return "MU";
            case 618:
                return "LR";
            case 619:
                return "SL";
            case 620:
                return "GH";
            case 621:
                return "NG";
            case 622:
                return "TD";
            case 623:
                return "CF";
            case 624:
                return "CM";
            case 625:
                return "CV";
            case 626:
                return "ST";
            case 627:
                return "GQ";
            case 628:
                return "GA";
            case 629:
                return "CG";
            case 630:
                return "CD";
            case 631:
                return "AO";
            case 632:
                return "GW";
            case 633:
                return "SC";
            case 634:
                return "SD";
            case 635:
                return "RW";
            case 636:
                return "ET";
            case 637:
                return "SO";
            case 638:
                return "DJ";
            case 639:
                return "KE";
            case 640:
                return "TZ";
            case 641:
                return "UG";
            case 642:
                return "BI";
            // 643 is followed directly by 645; 644 has no label here and falls to default.
            case 643:
                return "MZ";
            case 645:
                return "ZM";
            case 646:
                return "MG";
            case 647:
                return "RE";
            case 648:
                return "ZW";
            case 649:
                return "NA";
            case 650:
                return "MW";
            case 651:
                return "LS";
            case 652:
                return "BW";
            case 653:
                return "SZ";
            case 654:
                return "KM";
            case 655:
                return "ZA";
            // 657 closes the 6xx block after 656 is skipped. The hex form 0x657 also reaches this
            // case.
            case 657:
                return "ER";
            // The 7xx block starts at 702 and steps by two, mostly, up to 750. Odd values such as
            // 703 are absent and give null.
            case 702:
                return "BZ";
            case 704:
                return "GT";
            case 706:
                return "SV";
            case 708:
                return "HN";
            case 710:
                return "NI";
            case 712:
                return "CR";
            case 714:
                return "PA";
            case 716:
                return "PE";
            // After 716 the next label is 722, so 718 and 720 return null.
            case 722:
                return "AR";
            case 724:
                return "BR";
            case 730:
                return "CL";
            case 732:
                return "CO";
            case 734:
                return "VE";
            case 736:
                return "BO";
            case 738:
                return "GY";
            case 740:
                return "EC";
            case 742:
                return "GF";
            case 744:
                return "PY";
            case 746:
                return "SR";
            case 748:
                return "UY";
            // 750 is the highest label; every larger value, including 80,000,000 produced by
            // HexToDec from 0x80000000, goes to default.
            case 750:
                return "FK";
            // The default only breaks out of the switch, so the single return after the switch
            // handles every unmatched value in one place.
            default:
                break;
        }

        // Reached only when no case matched, because every case returns on its own. Null, not an
        // exception, is how every MCC method in this class reports an unknown code.
        return null;
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Get alpha2 code from hex-encoded mcc.
     */
    public static String fromHexMccToAlpha2(int nMCC) {
        // Converts first, then looks up. 0x234 becomes 234 and returns "GB". 0x41A cannot be read
        // as decimal, becomes -1 and returns null. Passing a plain decimal MCC here is a mistake
        // that may still give an answer: 234 is 0xEA, which prints as "ea", fails the parse and
        // returns null. A value like 528 prints as "210" and would silently be looked up as 210.
        return fromMccToAlpha2(HexToDec(nMCC));
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Get alpha3 code from mcc.
     */
    public static String fromMccToAlpha3(int nMCC) {
        // The two-letter lookup runs first; the three-letter code exists here only as a
        // translation of its result. So an MCC listed in the switch but whose two-letter code had
        // no branch in convertAlpha2to3 would also come back as null.
        String alpha2 = fromMccToAlpha2(nMCC);
        // The null test is needed: convertAlpha2to3 calls trim on its argument at once and would
        // throw a NullPointerException for an unknown MCC such as 999. With the guard, an unknown
        // MCC simply returns null. Example: 262 gives "DE", which converts to "DEU".
        return alpha2 == null ? null : convertAlpha2to3(alpha2);  // can return null
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Get alpha3 code from hex-encoded mcc.
     */
    public static String fromHexMccToAlpha3(int nMCC) {
        // Composes the same two steps as fromHexMccToAlpha2, then the three-letter translation.
        // 0x262 reads as 262 and gives "DEU". A hex value with any digit a to f becomes -1 and
        // gives null without reaching convertAlpha2to3, thanks to the null check in
        // fromMccToAlpha3.
        return fromMccToAlpha3(HexToDec(nMCC));  // can return null
    }

    // ---------------------------------------------------------------------------------------------
}
