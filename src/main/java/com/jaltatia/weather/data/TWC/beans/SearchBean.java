/*
 * Holds location search data in column form: a SearchBean wraps one LocationBean in which every
 * attribute, coordinates included, is a list rather than a single value. Getters and setters only
 * pass references in and out. @Expose marks the fields Gson keeps when unannotated ones are
 * excluded. Unlike GeoBean.LocationBean, no field here is primitive, so an absent attribute reads
 * as null rather than zero.
 */
package com.jaltatia.weather.data.TWC.beans;

import com.google.gson.annotations.Expose;

import java.util.List;

public class SearchBean {
    @Override
    public String toString() {
        return "SearchBean{" +
                "location=" + location +
                '}';
    }

    /**
     * The single wrapped record. If it is unset, toString prints "SearchBean{location=null}".
     */
    @Expose
    private LocationBean location;

    public LocationBean getLocation() {
        return location;
    }

    public void setLocation(LocationBean location) {
        this.location = location;
    }

    /**
     * A different type from GeoBean.LocationBean despite the same simple name. Qualify it as
     * SearchBean.LocationBean wherever both are in use.
     */
    public static class LocationBean {

        /**
         * Not exposed, so if Gson excludes unannotated fields it stays null unless setAddress is
         * called.
         */
        private List<String> address;

        @Override
        public String toString() {
            // Prints the exposed fields except locale, without quotes. Lists print through
            // List.toString, so two cities show as "city=[a, b]" and an unset field shows as
            // "city=null".
            return "LocationBean{" +
                    "adminDistrict=" + adminDistrict +
                    ", city=" + city +
                    ", country=" + country +
                    ", countryCode=" + countryCode +
                    ", displayName=" + displayName +
                    ", latitude=" + latitude +
                    ", longitude=" + longitude +
                    ", placeId=" + placeId +
                    '}';
        }

        /**
         * Latitude and longitude are separate lists of boxed Double. A caller pairing coordinates
         * by position must check both sizes, and must check for null elements before unboxing.
         */
        @Expose
        private List<Double> latitude;

        @Expose
        private List<Double> longitude;

        private List<String> neighborhood;

        private List<String> postalCode;

        private List<String> postalKey;

        private List<String> ianaTimeZone;

        @Expose

        private List<String> countryCode;

        @Expose
        private List<String> city;

        private List<String> adminDistrictCode;

        @Expose
        private List<String> adminDistrict;

        @Expose
        private List<String> country;

        @Expose
        private List<String> displayName;

        @Expose
        private List<String> placeId;

        /**
         * Each element has the CityInfo.LocaleInfo type also used by GeoBean. The field is
         * exposed, but toString does not print it.
         */
        @Expose
        private List<CityInfo.LocaleInfo> locale;


        /**
         * Every getter here returns the stored list reference unchanged, so changes made through
         * it affect this bean, and unset fields give null.
         */
        public List<String> getAddress() {
            return address;
        }

        public List<String> getAdminDistrict() {
            return adminDistrict;
        }

        public List<String> getAdminDistrictCode() {
            return adminDistrictCode;
        }

        public List<String> getCity() {
            return city;
        }

        public List<String> getCountry() {
            return country;
        }

        public List<String> getCountryCode() {
            return countryCode;
        }


        public List<String> getDisplayName() {
            return displayName;
        }

        public List<String> getIanaTimeZone() {
            return ianaTimeZone;
        }

        public List<Double> getLatitude() {
            return latitude;
        }

        public List<CityInfo.LocaleInfo> getLocale() {
            return locale;
        }

        public List<Double> getLongitude() {
            return longitude;
        }

        public List<String> getNeighborhood() {
            return neighborhood;
        }

        public List<String> getPlaceId() {
            return placeId;
        }

        public List<String> getPostalCode() {
            return postalCode;
        }

        public List<String> getPostalKey() {
            return postalKey;
        }

        /**
         * Every setter stores the caller's list as is. Null clears the field, and later changes to
         * the caller's list show through this bean.
         */
        public void setAddress(List<String> address) {
            this.address = address;
        }

        public void setAdminDistrict(List<String> adminDistrict) {
            this.adminDistrict = adminDistrict;
        }

        public void setAdminDistrictCode(List<String> adminDistrictCode) {
            this.adminDistrictCode = adminDistrictCode;
        }

        public void setCity(List<String> city) {
            this.city = city;
        }

        public void setCountry(List<String> country) {
            this.country = country;
        }

        public void setCountryCode(List<String> countryCode) {
            this.countryCode = countryCode;
        }

        public void setDisplayName(List<String> displayName) {
            this.displayName = displayName;
        }

        public void setIanaTimeZone(List<String> ianaTimeZone) {
            this.ianaTimeZone = ianaTimeZone;
        }

        public void setLatitude(List<Double> latitude) {
            this.latitude = latitude;
        }

        public void setLocale(List<CityInfo.LocaleInfo> locale) {
            this.locale = locale;
        }

        public void setLongitude(List<Double> longitude) {
            this.longitude = longitude;
        }

        public void setNeighborhood(List<String> neighborhood) {
            this.neighborhood = neighborhood;
        }

        public void setPlaceId(List<String> placeId) {
            this.placeId = placeId;
        }

        public void setPostalCode(List<String> postalCode) {
            this.postalCode = postalCode;
        }

        public void setPostalKey(List<String> postalKey) {
            this.postalKey = postalKey;
        }


    }
}
