/*
 * Holds the decoded form of an alert response. The outer object carries a list of alert entries
 * and a metadata object with one long value. Each entry carries place, issuing office, timing,
 * classification text with matching numeric codes, and optional nested category, response type and
 * flood objects. No method computes anything: every getter returns its field and every setter
 * stores its argument, so lists and nested objects are shared by reference with whoever passed or
 * fetched them. Only the alerts list and four entry fields carry @Expose, so a Gson instance built
 * to require that annotation reads and writes just those and leaves every other field at its
 * default.
 */
package com.jaltatia.weather.data.TWC.beans;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Outer object with only the implicit no-argument constructor, which Gson can call before filling
 * fields by matching JSON keys to field names.
 */
public class AlertBean {
    /**
     * The only exposed member of the outer object; when the JSON lacks this key it stays null
     * rather than empty, so code that iterates it has to check for null first.
     */
    @Expose private List<AlertsBean> alerts;
    private MetadataBean metadata;

    /**
     * Returns the stored list itself, so adding or removing entries through it changes this
     * object's contents.
     */
    public List<AlertsBean> getAlerts() {
        return alerts;
    }

    public MetadataBean getMetadata() {
        return metadata;
    }

    /**
     * Keeps the caller's list without copying, so later changes to that list show through
     * getAlerts.
     */
    public void setAlerts(List<AlertsBean> alerts) {
        this.alerts = alerts;
    }

    public void setMetadata(MetadataBean metadata) {
        this.metadata = metadata;
    }

    /**
     * One alert entry. String fields default to null and numeric fields to zero when their keys
     * are absent, so a zero code cannot be told apart from a missing one.
     */
    public static class AlertsBean {
        private String adminDistrict;
        private String adminDistrictCode;

        private String areaId;
        private String areaName;
        private String areaTypeCode;
        private List<CategoriesBean> categories;
        private String certainty;
        /**
         * Numeric twin of certainty. The same text-plus-int pairing repeats for message type,
         * severity and urgency; both halves are stored independently and never checked against
         * each other.
         */
        private int certaintyCode;

        private String countryCode;
        private String countryName;

        private String detailKey;
        private String disclaimer;
        /**
         * Local times stay as raw text, with their zone name in a separate field. Nothing here
         * parses or converts them, so any ordering or arithmetic on them has to happen in calling
         * code.
         */
        private String effectiveTimeLocal;
        private String effectiveTimeLocalTimeZone;

        @Expose
        private String eventDescription;
        private String eventTrackingNumber;
        private String expireTimeLocal;
        private String expireTimeLocalTimeZone;
        /**
         * Held as long, so numeric values beyond the int range fit; absent input leaves it at 0.
         */
        @Expose
        private long expireTimeUTC;
        private FloodBean flood;
        private String headlineText;
        private String ianaTimeZone;
        @Expose
        private String identifier;
        private String issueTimeLocal;

        private String issueTimeLocalTimeZone;

        /**
         * Both coordinates default to 0.0 when missing, which is also a valid position, so absence
         * cannot be detected from these fields alone.
         */
        private double latitude;
        private double longitude;

        private String messageType;
        private int messageTypeCode;
        private String officeAdminDistrict;
        private String officeAdminDistrictCode;
        private String officeCode;
        private String officeCountryCode;
        private String officeName;
        private String onsetTimeLocal;
        private String onsetTimeLocalTimeZone;
        private String phenomena;

        /**
         * Declared int, unlike expireTimeUTC, so it holds at most 2147483647. When Gson reads a
         * larger JSON number into it, the read fails with an exception rather than truncating the
         * value.
         */
        @Expose
        private int processTimeUTC;
        private String productIdentifier;
        /**
         * Like categories, a list of small label-and-code pairs; it stays null, not empty, when
         * the key is missing.
         */
        private List<ResponseTypesBean> responseTypes;
        private String severity;
        private int severityCode;

        private String significance;
        private String source;
        private String urgency;
        private int urgencyCode;

        public String getAdminDistrict() {
            return adminDistrict;
        }

        public String getAdminDistrictCode() {
            return adminDistrictCode;
        }

        public String getAreaId() {
            return areaId;
        }

        public String getAreaName() {
            return areaName;
        }

        public String getAreaTypeCode() {
            return areaTypeCode;
        }

        /**
         * Returns the stored list, possibly null; edits made through it change this entry.
         */
        public List<CategoriesBean> getCategories() {
            return categories;
        }

        public String getCertainty() {
            return certainty;
        }

        public int getCertaintyCode() {
            return certaintyCode;
        }

        public String getCountryCode() {
            return countryCode;
        }

        public String getCountryName() {
            return countryName;
        }

        public String getDetailKey() {
            return detailKey;
        }

        public String getDisclaimer() {
            return disclaimer;
        }

        public String getEffectiveTimeLocal() {
            return effectiveTimeLocal;
        }

        public String getEffectiveTimeLocalTimeZone() {
            return effectiveTimeLocalTimeZone;
        }

        public String getEventDescription() {
            return eventDescription;
        }

        public String getEventTrackingNumber() {
            return eventTrackingNumber;
        }

        public String getExpireTimeLocal() {
            return expireTimeLocal;
        }

        public String getExpireTimeLocalTimeZone() {
            return expireTimeLocalTimeZone;
        }

        /**
         * Returns 0 when the value was never set or read.
         */
        public long getExpireTimeUTC() {
            return expireTimeUTC;
        }

        public FloodBean getFlood() {
            return flood;
        }

        public String getHeadlineText() {
            return headlineText;
        }

        public String getIanaTimeZone() {
            return ianaTimeZone;
        }

        /**
         * Nothing here enforces uniqueness, so two entries with the same identifier both stay in
         * the alerts list.
         */
        public String getIdentifier() {
            return identifier;
        }

        public String getIssueTimeLocal() {
            return issueTimeLocal;
        }

        public String getIssueTimeLocalTimeZone() {
            return issueTimeLocalTimeZone;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public String getMessageType() {
            return messageType;
        }

        public int getMessageTypeCode() {
            return messageTypeCode;
        }

        public String getOfficeAdminDistrict() {
            return officeAdminDistrict;
        }

        public String getOfficeAdminDistrictCode() {
            return officeAdminDistrictCode;
        }

        public String getOfficeCode() {
            return officeCode;
        }

        public String getOfficeCountryCode() {
            return officeCountryCode;
        }

        public String getOfficeName() {
            return officeName;
        }

        public String getOnsetTimeLocal() {
            return onsetTimeLocal;
        }

        public String getOnsetTimeLocalTimeZone() {
            return onsetTimeLocalTimeZone;
        }

        public String getPhenomena() {
            return phenomena;
        }

        public int getProcessTimeUTC() {
            return processTimeUTC;
        }

        public String getProductIdentifier() {
            return productIdentifier;
        }

        /**
         * Returns the live list or null, the same as getCategories.
         */
        public List<ResponseTypesBean> getResponseTypes() {
            return responseTypes;
        }

        public String getSeverity() {
            return severity;
        }

        public int getSeverityCode() {
            return severityCode;
        }

        public String getSignificance() {
            return significance;
        }

        public String getSource() {
            return source;
        }

        public String getUrgency() {
            return urgency;
        }

        public int getUrgencyCode() {
            return urgencyCode;
        }

        public void setAdminDistrict(String adminDistrict) {
            this.adminDistrict = adminDistrict;
        }

        public void setAdminDistrictCode(String adminDistrictCode) {
            this.adminDistrictCode = adminDistrictCode;
        }

        public void setAreaId(String areaId) {
            this.areaId = areaId;
        }

        public void setAreaName(String areaName) {
            this.areaName = areaName;
        }

        public void setAreaTypeCode(String areaTypeCode) {
            this.areaTypeCode = areaTypeCode;
        }

        /**
         * Stores the caller's list without copying it.
         */
        public void setCategories(List<CategoriesBean> categories) {
            this.categories = categories;
        }

        public void setCertainty(String certainty) {
            this.certainty = certainty;
        }

        public void setCertaintyCode(int certaintyCode) {
            this.certaintyCode = certaintyCode;
        }

        public void setCountryCode(String countryCode) {
            this.countryCode = countryCode;
        }

        public void setCountryName(String countryName) {
            this.countryName = countryName;
        }

        public void setDetailKey(String detailKey) {
            this.detailKey = detailKey;
        }

        public void setDisclaimer(String disclaimer) {
            this.disclaimer = disclaimer;
        }

        public void setEffectiveTimeLocal(String effectiveTimeLocal) {
            this.effectiveTimeLocal = effectiveTimeLocal;
        }

        public void setEffectiveTimeLocalTimeZone(String effectiveTimeLocalTimeZone) {
            this.effectiveTimeLocalTimeZone = effectiveTimeLocalTimeZone;
        }

        public void setEventDescription(String eventDescription) {
            this.eventDescription = eventDescription;
        }

        public void setEventTrackingNumber(String eventTrackingNumber) {
            this.eventTrackingNumber = eventTrackingNumber;
        }

        public void setExpireTimeLocal(String expireTimeLocal) {
            this.expireTimeLocal = expireTimeLocal;
        }

        public void setExpireTimeLocalTimeZone(String expireTimeLocalTimeZone) {
            this.expireTimeLocalTimeZone = expireTimeLocalTimeZone;
        }

        /**
         * Accepts any long, including zero or negatives; no range check is made.
         */
        public void setExpireTimeUTC(long expireTimeUTC) {
            this.expireTimeUTC = expireTimeUTC;
        }

        /**
         * Passing null clears the flood details; no other field of the entry depends on them.
         */
        public void setFlood(FloodBean flood) {
            this.flood = flood;
        }

        public void setHeadlineText(String headlineText) {
            this.headlineText = headlineText;
        }

        public void setIanaTimeZone(String ianaTimeZone) {
            this.ianaTimeZone = ianaTimeZone;
        }

        public void setIdentifier(String identifier) {
            this.identifier = identifier;
        }

        public void setIssueTimeLocal(String issueTimeLocal) {
            this.issueTimeLocal = issueTimeLocal;
        }

        public void setIssueTimeLocalTimeZone(String issueTimeLocalTimeZone) {
            this.issueTimeLocalTimeZone = issueTimeLocalTimeZone;
        }

        /**
         * Any double is accepted, including values outside the usual coordinate range or NaN.
         */
        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public void setMessageType(String messageType) {
            this.messageType = messageType;
        }

        public void setMessageTypeCode(int messageTypeCode) {
            this.messageTypeCode = messageTypeCode;
        }

        public void setOfficeAdminDistrict(String officeAdminDistrict) {
            this.officeAdminDistrict = officeAdminDistrict;
        }

        public void setOfficeAdminDistrictCode(String officeAdminDistrictCode) {
            this.officeAdminDistrictCode = officeAdminDistrictCode;
        }

        public void setOfficeCode(String officeCode) {
            this.officeCode = officeCode;
        }

        public void setOfficeCountryCode(String officeCountryCode) {
            this.officeCountryCode = officeCountryCode;
        }

        public void setOfficeName(String officeName) {
            this.officeName = officeName;
        }

        public void setOnsetTimeLocal(String onsetTimeLocal) {
            this.onsetTimeLocal = onsetTimeLocal;
        }

        public void setOnsetTimeLocalTimeZone(String onsetTimeLocalTimeZone) {
            this.onsetTimeLocalTimeZone = onsetTimeLocalTimeZone;
        }

        public void setPhenomena(String phenomena) {
            this.phenomena = phenomena;
        }

        /**
         * Takes an int, so a caller holding a long must narrow it first; an (int) cast wraps
         * values above 2147483647 into unrelated numbers.
         */
        public void setProcessTimeUTC(int processTimeUTC) {
            this.processTimeUTC = processTimeUTC;
        }

        public void setProductIdentifier(String productIdentifier) {
            this.productIdentifier = productIdentifier;
        }

        public void setResponseTypes(List<ResponseTypesBean> responseTypes) {
            this.responseTypes = responseTypes;
        }

        public void setSeverity(String severity) {
            this.severity = severity;
        }

        public void setSeverityCode(int severityCode) {
            this.severityCode = severityCode;
        }

        public void setSignificance(String significance) {
            this.significance = significance;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public void setUrgency(String urgency) {
            this.urgency = urgency;
        }

        public void setUrgencyCode(int urgencyCode) {
            this.urgencyCode = urgencyCode;
        }

        /**
         * Pairs a response type label with its int code. They default to null and 0 when absent,
         * and neither is exposed.
         */
        public static class ResponseTypesBean {
            private String responseType;
            private int responseTypeCode;

            public String getResponseType() {
                return responseType;
            }

            public int getResponseTypeCode() {
                return responseTypeCode;
            }

            public void setResponseType(String responseType) {
                this.responseType = responseType;
            }

            public void setResponseTypeCode(int responseTypeCode) {
                this.responseTypeCode = responseTypeCode;
            }
        }

        /**
         * Same shape as ResponseTypesBean, used for categories. An entry may hold any number of
         * them, including none or duplicates, because the list is stored as given.
         */
        public static class CategoriesBean {
            private String category;
            private int categoryCode;

            public String getCategory() {
                return category;
            }

            public int getCategoryCode() {
                return categoryCode;
            }

            public void setCategory(String category) {
                this.category = category;
            }

            public void setCategoryCode(int categoryCode) {
                this.categoryCode = categoryCode;
            }
        }

        /**
         * Flood-specific details. Unlike the entry's classification pairs, every code here is a
         * String, so comparisons need equals rather than ==, and a missing code is null rather
         * than 0.
         */
        public static class FloodBean {

            /**
             * Crest, end and start times follow the same raw-text-plus-zone layout as the entry's
             * own time fields and are not parsed.
             */
            private String floodCrestTimeLocal;
            private String floodCrestTimeLocalTimeZone;
            private String floodEndTimeLocal;
            private String floodEndTimeLocalTimeZone;
            private String floodImmediateCause;
            private String floodImmediateCauseCode;
            private String floodLocationId;
            private String floodLocationName;
            private String floodRecordStatus;
            private String floodRecordStatusCode;
            private String floodSeverity;
            private String floodSeverityCode;
            private String floodStartTimeLocal;
            private String floodStartTimeLocalTimeZone;

            public String getFloodCrestTimeLocal() {
                return floodCrestTimeLocal;
            }

            public String getFloodCrestTimeLocalTimeZone() {
                return floodCrestTimeLocalTimeZone;
            }

            public String getFloodEndTimeLocal() {
                return floodEndTimeLocal;
            }

            public String getFloodEndTimeLocalTimeZone() {
                return floodEndTimeLocalTimeZone;
            }

            public String getFloodImmediateCause() {
                return floodImmediateCause;
            }

            public String getFloodImmediateCauseCode() {
                return floodImmediateCauseCode;
            }

            public String getFloodLocationId() {
                return floodLocationId;
            }

            public String getFloodLocationName() {
                return floodLocationName;
            }

            public String getFloodRecordStatus() {
                return floodRecordStatus;
            }

            public String getFloodRecordStatusCode() {
                return floodRecordStatusCode;
            }

            public String getFloodSeverity() {
                return floodSeverity;
            }

            public String getFloodSeverityCode() {
                return floodSeverityCode;
            }

            public String getFloodStartTimeLocal() {
                return floodStartTimeLocal;
            }

            public String getFloodStartTimeLocalTimeZone() {
                return floodStartTimeLocalTimeZone;
            }

            public void setFloodCrestTimeLocal(String floodCrestTimeLocal) {
                this.floodCrestTimeLocal = floodCrestTimeLocal;
            }

            public void setFloodCrestTimeLocalTimeZone(String floodCrestTimeLocalTimeZone) {
                this.floodCrestTimeLocalTimeZone = floodCrestTimeLocalTimeZone;
            }

            public void setFloodEndTimeLocal(String floodEndTimeLocal) {
                this.floodEndTimeLocal = floodEndTimeLocal;
            }

            public void setFloodEndTimeLocalTimeZone(String floodEndTimeLocalTimeZone) {
                this.floodEndTimeLocalTimeZone = floodEndTimeLocalTimeZone;
            }

            public void setFloodImmediateCause(String floodImmediateCause) {
                this.floodImmediateCause = floodImmediateCause;
            }

            public void setFloodImmediateCauseCode(String floodImmediateCauseCode) {
                this.floodImmediateCauseCode = floodImmediateCauseCode;
            }

            public void setFloodLocationId(String floodLocationId) {
                this.floodLocationId = floodLocationId;
            }

            public void setFloodLocationName(String floodLocationName) {
                this.floodLocationName = floodLocationName;
            }

            public void setFloodRecordStatus(String floodRecordStatus) {
                this.floodRecordStatus = floodRecordStatus;
            }

            public void setFloodRecordStatusCode(String floodRecordStatusCode) {
                this.floodRecordStatusCode = floodRecordStatusCode;
            }

            public void setFloodSeverity(String floodSeverity) {
                this.floodSeverity = floodSeverity;
            }

            public void setFloodSeverityCode(String floodSeverityCode) {
                this.floodSeverityCode = floodSeverityCode;
            }

            public void setFloodStartTimeLocal(String floodStartTimeLocal) {
                this.floodStartTimeLocal = floodStartTimeLocal;
            }

            public void setFloodStartTimeLocalTimeZone(String floodStartTimeLocalTimeZone) {
                this.floodStartTimeLocalTimeZone = floodStartTimeLocalTimeZone;
            }
        }
    }

    public static class MetadataBean {

        /**
         * Defaults to 0 when the key is absent, so a stored 0 does not show whether a value was
         * present.
         */
        private long next;

        public long getNext() {
            return next;
        }

        public void setNext(long next) {
            this.next = next;
        }
    }
}
