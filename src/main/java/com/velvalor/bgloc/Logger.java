/*
 * Collects one run's log in a single object: page and section labels set by default, a subsection
 * that callers overwrite for each step, and an event text that only grows. JumboServicesManager
 * sends all of these as one movement record.
 */
package com.velvalor.bgloc;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Logger {
    private String pPage;
    private String pSection;
    private String pSubSection;
    private String pEventUser;

    public Logger() {
        this.pPage = "PLUGIN-JAVA";
        this.pSection = "GEOFENCING";
    }

    public void setpPage (String pPage){
        this.pPage = pPage;
    }
    public void setpSection (String pSection){
        this.pSection = pSection;
    }
    public void setpSubSection (String pSubSection){
        this.pSubSection = pSubSection;
    }
    public void setpEventUser (String pEventUser){
        this.pEventUser = pEventUser;
    }
    public String getpPage (){
        return  this.pPage;
    }
    public String getpSection (){
        return  this.pSection;
    }
    public String getpSubSection (){
        return  this.pSubSection;
    }
    public String getpEventUser (){
        // Null becomes an empty string on first read and is stored, so AddEvent never concatenates
        // "null".
        if(this.pEventUser == null){
            this.pEventUser = "";
        }
        return  this.pEventUser;
    }

    /**
     * Appends the text plus a newline; AddEvent("a") then AddEvent("b") leaves "a\nb\n".
     */
    public void AddEvent(String pEventUser){
        setpEventUser(getpEventUser() + pEventUser + "\n");
    }

    @Override
    public String toString() {
        return "Page: " + this.getpPage() +
                " Seccion: " + this.getpSection() +
                " SubSection" + this.getpSubSection() +
                " EventUser: " + this.getpEventUser();
    }

    /**
     * Returns a UTC timestamp: eight date digits, a literal T, six time digits and a literal Z. A
     * new formatter is built on each call, so no instance is shared between threads.
     */
    public String getCurrenTime() {
        DateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return  sdf.format(new Date());
    }

}
