/*
 * Gson model for the app list reply: a MESSAGE string and a DATA list of entries, each with an ID,
 * name, icon and package name, mapped by their SerializedName keys.
 */
package com.syterex.secure.vpn.secure.MoreApp;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AppList {

    public List<DATum> getDATA() {
        return DATA;
    }

    public void setDATA(List<DATum> DATA) {
        this.DATA = DATA;
    }


    public String getMESSAGE() {
        return MESSAGE;
    }

    public void setMESSAGE(String message) {
        this.MESSAGE = message;
    }


    @SerializedName("MESSAGE")
    private String MESSAGE;
    @SerializedName("DATA")
    private List<DATum> DATA = new ArrayList<>();




    /**
     * Inner, non-static class, so each entry is tied to an enclosing AppList instance.
     */
    public class DATum {

        public Integer getID() {
            return ID;
        }

        public void setID(Integer ID) {
            this.ID = ID;
        }

        public String getName() {
            return Name;
        }

        public void setName(String name) {
            this.Name = name;
        }

        public String getIcon() {
            return Icon;
        }

        public void setIcon(String icon) {
            this.Icon = icon;
        }

        public String getPackageName() {
            return PackageName;
        }

        public void setPackageName(String packageName) {
            this.PackageName = packageName;
        }

        @SerializedName("ID")

        private Integer ID;
        @SerializedName("Name")

        private String Name;
        @SerializedName("Icon")

        private String Icon;
        @SerializedName("PackageName")

        private String PackageName;

    }


}
