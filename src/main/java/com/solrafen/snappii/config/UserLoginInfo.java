/*
 * Holds the logged-in user's account values, which Gson fills by the serialized names, and puts
 * them into text through replaceUserTags. The string fields start empty, so a user built with the
 * no-argument constructor, such as EMPTY_USER, yields empty strings rather than null.
 * replaceUserTags reads the values through the getters, and any null a setter leaves behind
 * becomes an empty string there.
 */
package com.solrafen.snappii.config;

import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.StringUtils;

/**
 * The user logged in to the app. EMPTY_USER, id 0, stands for nobody.
 */
public class UserLoginInfo {
    /**
     * A single shared instance from the no-argument constructor, so its id is 0. Its setters
     * change it for every holder of the reference.
     */
    public static final UserLoginInfo EMPTY_USER = new UserLoginInfo();

    /**
     * The tags by which formulas name the logged-in user's values, in this order: name, e-mail,
     * id, user type and company.
     */
    public static final String[] USER_VALUES = {"<username>", "<useremail>", "<userid>", "<usertype>", "<usercompany>"};

    /**
     * Stays 0 unless the JSON or setId gives one. replaceUserTags writes it in decimal, so 42
     * becomes "42".
     */
    @SerializedName("id")
    private int id;
    /**
     * setName(null) can still make this null. replaceUserTags then writes an empty string.
     */
    @SerializedName("name")
    private String name = "";
    @SerializedName("email")
    private String email = "";
    @SerializedName("memberId")
    private String memberId = "";
    @SerializedName("userGuid")
    private String userGuid = "";
    @SerializedName("userType")
    private String userType = "";
    @SerializedName("companyId")
    private String companyId = "";
    @SerializedName("company")
    private String company = "";
    @SerializedName("externalSystemUser")
    private boolean externalSystemUser;

    /**
     * Reads the same field as getId. replaceUserTags uses this one.
     */
    public int getID() {
        return id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getUserGuid() {
        return userGuid;
    }

    public void setUserGuid(String userGuid) {
        this.userGuid = userGuid;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public boolean isExternalSystemUser() {
        return externalSystemUser;
    }

    public void setExternalSystemUser(boolean externalSystemUser) {
        this.externalSystemUser = externalSystemUser;
    }

    /**
     * The text with the user's tags (USER_VALUES) replaced by the user's name, e-mail, id, user type
     * and company; null stays null.
     */
    public static String replaceUserTags(String text, UserLoginInfo user) {
        // Returns before the user is read, so a null user is only reached when the text is not
        // null.
        if (text == null) {
            return null;
        }
        // Each literal replace works on the previous result, in the USER_VALUES order. Example:
        // "Hi <username> (<userid>)" with name "Ann" and id 7 gives "Hi Ann (7)". Because the
        // calls are chained, a name that itself contains "<userid>" also gets the id.
        return text.replace(USER_VALUES[0], StringUtils.defaultString(user.getName()))
                .replace(USER_VALUES[1], StringUtils.defaultString(user.getEmail()))
                .replace(USER_VALUES[2], String.valueOf(user.getID()))
                .replace(USER_VALUES[3], StringUtils.defaultString(user.getUserType()))
                .replace(USER_VALUES[4], StringUtils.defaultString(user.getCompany()));
    }
}
