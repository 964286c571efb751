/*
 * Holds one row of appointment-slot data as sixteen String fields, each with a plain getter and
 * setter. Nothing is parsed, checked or computed: every value goes in and comes back out exactly
 * as given. The fields don't depend on each other, so they can be set in any order.
 */
package com.fenvarix.herndonnail.bookonline;

public class AvailableApptsObj {
    /**
     * The fields have no access modifier, so classes in this package can read and write them
     * without the accessors. Each starts as null until it is set.
     */
    String nchoiceno ;
    String iservid;
    String iempid ;
    String  iappttype;
    String iresourceid ;
    String igenderid ;
    /**
     * The date is kept as raw text, with no format enforced, so callers must agree on one and
     * parse it themselves.
     */
    String ddate;
    String cday ;
    String service;
    String employee;
    /**
     * This value and the three lengths below are strings, not numbers, so arithmetic needs a parse
     * step that can fail on empty or malformed text.
     */
    String nprice ;
    String nstartlen;
    String  ngaplen;
    String nfinishlen;
    /**
     * Nothing checks that the finish time comes after the start time.
     */
    String cmstarttime ;
    String cmfinishtime;

    public String getNchoiceno() {
        return nchoiceno;
    }

    public void setNchoiceno(String nchoiceno) {
        this.nchoiceno = nchoiceno;
    }

    public String getIservid() {
        return iservid;
    }

    public void setIservid(String iservid) {
        this.iservid = iservid;
    }

    public String getIempid() {
        return iempid;
    }

    public void setIempid(String iempid) {
        this.iempid = iempid;
    }

    public String getIappttype() {
        return iappttype;
    }

    public void setIappttype(String iappttype) {
        this.iappttype = iappttype;
    }

    public String getIresourceid() {
        return iresourceid;
    }

    public void setIresourceid(String iresourceid) {
        this.iresourceid = iresourceid;
    }

    public String getIgenderid() {
        return igenderid;
    }

    public void setIgenderid(String igenderid) {
        this.igenderid = igenderid;
    }

    public String getDdate() {
        return ddate;
    }

    public void setDdate(String ddate) {
        this.ddate = ddate;
    }

    public String getCday() {
        return cday;
    }

    public void setCday(String cday) {
        this.cday = cday;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getEmployee() {
        return employee;
    }

    public void setEmployee(String employee) {
        this.employee = employee;
    }

    public String getNprice() {
        return nprice;
    }

    public void setNprice(String nprice) {
        this.nprice = nprice;
    }

    public String getNstartlen() {
        return nstartlen;
    }

    public void setNstartlen(String nstartlen) {
        this.nstartlen = nstartlen;
    }

    public String getNgaplen() {
        return ngaplen;
    }

    public void setNgaplen(String ngaplen) {
        this.ngaplen = ngaplen;
    }

    public String getNfinishlen() {
        return nfinishlen;
    }

    public void setNfinishlen(String nfinishlen) {
        this.nfinishlen = nfinishlen;
    }

    public String getCmstarttime() {
        return cmstarttime;
    }

    public void setCmstarttime(String cmstarttime) {
        this.cmstarttime = cmstarttime;
    }

    public String getCmfinishtime() {
        return cmfinishtime;
    }

    /**
     * Like every setter here, this accepts null or empty text and stores it without complaint.
     */
    public void setCmfinishtime(String cmfinishtime) {
        this.cmfinishtime = cmfinishtime;
    }
}
