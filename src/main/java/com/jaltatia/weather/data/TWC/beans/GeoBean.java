/*
 * Holds one location record: a GeoBean wraps a single LocationBean whose fields are single values,
 * such as coordinates, names and codes. In SearchBean, by contrast, every attribute is a list. The
 * methods only read and write fields, and the locale field uses the LocaleInfo type nested in
 * CityInfo. @Expose marks the fields Gson keeps when unannotated fields are excluded.
 */
package com.jaltatia.weather.data.TWC.beans;

import com.google.gson.annotations.Expose;

public class GeoBean {
    @Override
    public String toString() {
        // If location is unset, this prints "GeoBean{location=null}". Otherwise it embeds
        // LocationBean.toString.
        return "GeoBean{" +
                "location=" + location +
                '}';
    }

    @Expose
    private LocationBean location;


    public LocationBean getLocation() {
        return location;
    }

    public void setLocation(LocationBean location) {
        this.location = location;
    }

    /**
     * Shares its simple name with SearchBean.LocationBean, but they are separate types with scalar
     * versus list fields. Code that uses both must refer to them through their outer classes.
     */
    public static class LocationBean {
        @Override
        public String toString() {
            // Prints the exposed fields except locale, with each string inside single quotes. A
            // null city therefore prints as city='null', which looks the same as the literal text
            // "null". Unset coordinates print as latitude=0.0.
            return "LocationBean{" +
                    "latitude=" + latitude +
                    ", longitude=" + longitude +
                    ", city='" + city + '\'' +
                    ", adminDistrict='" + adminDistrict + '\'' +
                    ", country='" + country + '\'' +
                    ", countryCode='" + countryCode + '\'' +
                    ", displayName='" + displayName + '\'' +
                    ", placeId='" + placeId + '\'' +
                    '}';
        }

        /**
         * A primitive double, so an unset or absent latitude reads as 0.0, not null. That value
         * cannot be told apart from a real zero coordinate.
         */
        @Expose
        private double latitude;

        @Expose
        private double longitude;

        private String neighborhood;

        private String postalCode;

        private String postalKey;

        private String ianaTimeZone;

        @Expose
        private String countryCode;

        private String dmaCd;

        @Expose
        private String city;

        private String adminDistrictCode;

        @Expose
        private String adminDistrict;

        private String countyId;

        @Expose
        private String country;

        @Expose
        private String displayName;

        private String dstEnd;

        private String dstStart;



        /**
         * Exposed, but toString leaves it out. Its contents are defined by CityInfo.LocaleInfo.
         */
        @Expose
        private CityInfo.LocaleInfo locale;

        @Expose
        private String placeId;

        private String zoneId;

        /**
         * Each getter returns the field directly. String fields give null when unset, and the two
         * coordinate getters give 0.0.
         */
        public String getAdminDistrict() {
            return adminDistrict;
        }

        public String getAdminDistrictCode() {
            return adminDistrictCode;
        }

        public String getCity() {
            return city;
        }

        public String getCountry() {
            return country;
        }

        public String getCountryCode() {
            return countryCode;
        }

        public String getCountyId() {
            return countyId;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getDmaCd() {
            return dmaCd;
        }

        public String getDstEnd() {
            return dstEnd;
        }

        public String getDstStart() {
            return dstStart;
        }

        public String getIanaTimeZone() {
            return ianaTimeZone;
        }

        public double getLatitude() {
            return latitude;
        }

        public CityInfo.LocaleInfo getLocale() {
            return locale;
        }

        public double getLongitude() {
            return longitude;
        }

        public String getNeighborhood() {
            return neighborhood;
        }

        public String getPlaceId() {
            return placeId;
        }

        public String getPostalCode() {
            return postalCode;
        }

        public String getPostalKey() {
            return postalKey;
        }

        public String getZoneId() {
            return zoneId;
        }

        /**
         * Each setter assigns its argument directly, with no checks. Null strings and any double
         * value, including out-of-range coordinates, are stored as given.
         */
        public void setAdminDistrict(String adminDistrict) {
            this.adminDistrict = adminDistrict;
        }

        public void setAdminDistrictCode(String adminDistrictCode) {
            this.adminDistrictCode = adminDistrictCode;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public void setCountryCode(String countryCode) {
            this.countryCode = countryCode;
        }

        public void setCountyId(String countyId) {
            this.countyId = countyId;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public void setDmaCd(String dmaCd) {
            this.dmaCd = dmaCd;
        }

        public void setDstEnd(String dstEnd) {
            this.dstEnd = dstEnd;
        }

        public void setDstStart(String dstStart) {
            this.dstStart = dstStart;
        }

        public void setIanaTimeZone(String ianaTimeZone) {
            this.ianaTimeZone = ianaTimeZone;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public void setLocale(CityInfo.LocaleInfo locale) {
            this.locale = locale;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public void setNeighborhood(String neighborhood) {
            this.neighborhood = neighborhood;
        }

        public void setPlaceId(String placeId) {
            this.placeId = placeId;
        }

        public void setPostalCode(String postalCode) {
            this.postalCode = postalCode;
        }

        public void setPostalKey(String postalKey) {
            this.postalKey = postalKey;
        }

        public void setZoneId(String zoneId) {
            this.zoneId = zoneId;
        }
    }
}
