/*
 * Holds the six decoded setting strings that CallGetAWSSettings passes to AWSManager. In
 * constructor order they are Applicationid, Cognitopaso1, Cognitopaso2, Identitypoolid,
 * Sendmessage and Updateendpoint.
 */
package com.velvalor.bgloc;

class Settings {

    public Settings(String Applicationid, String Cognitopaso1, String Cognitopaso2, String Identitypoolid, String Sendmessage, String Updateendpoint){
        this.Applicationid = Applicationid;
        this.Cognitopaso1 = Cognitopaso1;
        this.Cognitopaso2 = Cognitopaso2;
        this.Identitypoolid = Identitypoolid;
        this.Sendmessage = Sendmessage;
        this.Updateendpoint = Updateendpoint;
    }

    private String Applicationid;
    private String Cognitopaso1;
    private String Cognitopaso2;
    private String Identitypoolid;
    private String Sendmessage;
    private String Updateendpoint;

    /**
     * Lists each value on its own labelled line through the getters, so unset values print as
     * empty.
     */
    @Override
    public String toString() {
        return  "\nApplication Id: " + getApplicationid() +
                "\nCognitopaso 1: " + getCognitopaso1() +
                "\nCognitopaso 2: " + getCognitopaso2() +
                "\nIdentityPoolId: "+ getIdentitypoolid() +
                "\nSendmessage: " + getSendmessage() +
                "\nUpdateEndpoint: " + getUpdateendpoint();
    }

    /**
     * Each getter turns a null field into an empty string and stores it, so callers never get
     * null. A value that decodeSetting failed on is already empty.
     */
    public String getApplicationid() {
        if(this.Applicationid == null){
            this.Applicationid = "";
        }
        return this.Applicationid;
    }

    public String getCognitopaso1() {
        if(this.Cognitopaso1 == null){
            this.Cognitopaso1 = "";
        }
        return this.Cognitopaso1;
    }

    public String getCognitopaso2() {
        if(this.Cognitopaso2 == null){
            this.Cognitopaso2 = "";
        }
        return this.Cognitopaso2;
    }

    public String getIdentitypoolid() {
        if(this.Identitypoolid == null){
            this.Identitypoolid = "";
        }
        return this.Identitypoolid;
    }

    public String getSendmessage() {
        if(this.Sendmessage == null){
            this.Sendmessage = "";
        }
        return this.Sendmessage;
    }

    public String getUpdateendpoint() {
        if(this.Updateendpoint == null){
            this.Updateendpoint = "";
        }
        return this.Updateendpoint;
    }


}
