/*
 * Holds one user record as flat strings deserialized by Gson, with a getter and a setter for each
 * of its twenty fields, so local code can also fill a record in. Nothing is parsed or validated:
 * flags, dates and ids all stay strings, and any key missing from the JSON leaves its field null.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class UsersList {
        /**
         * Ids are strings here, unlike the Long id in User, so comparing with a numeric id needs a
         * conversion first.
         */
        @SerializedName("userId")
        private String mUserId;

        @SerializedName("companyId")
        private String mCompanyId;

        @SerializedName("empId")
        private String mEmpId;

        @SerializedName("userGlobalId")
        private String mUserGlobalId;

        @SerializedName("empPassword")
        private String mEmpPassword;

        @SerializedName("firstName")
        private String mFirstName;

        @SerializedName("lastName")
        private String mLastName;

        /**
         * The JSON key email fills mEmailId and getEmailId; phone and joined are renamed the same
         * way below.
         */
        @SerializedName("email")
        private String mEmailId;

        @SerializedName("licenseState")
        private String mLicenseState;

        @SerializedName("licenseNumber")
        private String mLicenseNumber;

        /**
         * A single string, not the String[] roles array that User holds; any splitting into
         * separate roles is left to the caller.
         */
        @SerializedName("userRoles")
        private String mUserRoles;

        /**
         * Dates stay raw strings with no format check, so callers must parse them themselves.
         */
        @SerializedName("hireDate")
        private String mHireDate;

        @SerializedName("phone")
        private String mPhoneNum;

        @SerializedName("joined")
        private String mJoinedDate;

        /**
         * Flags such as active, requiredELD and exemptFromEld are strings, so a caller must
         * compare text and also handle null when the key was absent.
         */
        @SerializedName("active")
        private String mActive;

        @SerializedName("requiredELD")
        private String mRequiredELD;

        /**
         * A string here, whereas User keeps exemptFromEld as a Boolean.
         */
        @SerializedName("exemptFromEld")
        private String mExemptFromEld;

        @SerializedName("enableYardMoves")
        private String mEnableYardMoves;

        @SerializedName("enablePersonalConveyance")
        private String mEnablePersonalConveyance;

        @SerializedName("producerUser")
        private String mProducerUser;

        /**
         * Plain accessors follow; each setter overwrites its field with no checks, so null is
         * accepted.
         */
        public String getFirstName() {
            return mFirstName;
        }

        public void setFirstName(String firstName) {
            this.mFirstName = firstName;
        }

        public String getLastName() {
            return mLastName;
        }

        public void setLastName(String lastName) {
            this.mLastName = lastName;
        }

        public String getEmailId() {
            return mEmailId;
        }

        public void setEmailId(String emailId) {
            this.mEmailId = emailId;
        }

        public String getLicenseState() {
            return mLicenseState;
        }

        public void setLicenseState(String licenseState) {
            this.mLicenseState = licenseState;
        }

        public String getLicenseNumber() {
            return mLicenseNumber;
        }

        public void setLicenseNumber(String licenseNumber) {
            this.mLicenseNumber = licenseNumber;
        }

        public String getUserRoles() {
            return mUserRoles;
        }

        public void setUserRoles(String userRoles) {
            this.mUserRoles = userRoles;
        }

        public String getCompanyId() {
            return mCompanyId;
        }

        public void setCompanyId(String companyId) {
            this.mCompanyId = companyId;
        }

        public String getUserId() {
            return mUserId;
        }

        public void setUserId(String userId) {
            this.mUserId = userId;
        }

        public String getHireDate() {
            return mHireDate;
        }

        public void setHireDate(String hireDate) {
            this.mHireDate = hireDate;
        }

        public String getPhoneNum() {
            return mPhoneNum;
        }

        public void setPhoneNum(String phoneNum) {
            this.mPhoneNum = phoneNum;
        }

        public String getJoinedDate() {
            return mJoinedDate;
        }

        public void setJoinedDate(String joinedDate) {
            this.mJoinedDate = joinedDate;
        }

        public String getActive() {
            return mActive;
        }

        public void setActive(String active) {
            this.mActive = active;
        }

        public String getRequiredELD() {
            return mRequiredELD;
        }

        public void setRequiredELD(String requiredELD) {
            this.mRequiredELD = requiredELD;
        }

        public String getExemptFromEld() {
            return mExemptFromEld;
        }

        public void setExemptFromEld(String exemptFromEld) {
            this.mExemptFromEld = exemptFromEld;
        }

        public String getEnableYardMoves() {
            return mEnableYardMoves;
        }

        public void setEnableYardMoves(String enableYardMoves) {
            this.mEnableYardMoves = enableYardMoves;
        }

        public String getEnablePersonalConveyance() {
            return mEnablePersonalConveyance;
        }

        public void setEnablePersonalConveyance(String enablePersonalConveyance) {
            this.mEnablePersonalConveyance = enablePersonalConveyance;
        }

        public String getProducerUser() {
            return mProducerUser;
        }

        public void setProducerUser(String producerUser) {
            this.mProducerUser = producerUser;
        }

        /**
         * userGlobalId is a key separate from userId and empId, and the class keeps all three
         * without relating them.
         */
        public String getUserGlobalId() {
            return mUserGlobalId;
        }

        public void setUserGlobalId(String userGlobalId) {
            this.mUserGlobalId = userGlobalId;
        }

        public String getEmpId() {
            return mEmpId;
        }

        public void setEmpId(String empId) {
            this.mEmpId = empId;
        }

        public String getEmpPassword() {
            return mEmpPassword;
        }

        public void setEmpPassword(String empPassword) {
            this.mEmpPassword = empPassword;
        }

}
