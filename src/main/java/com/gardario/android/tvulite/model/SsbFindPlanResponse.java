/*
 * Mirrors a nested plan-lookup response: top-level mode, result, code and document version, plus a
 * tree of assets, each carrying lists of items and plans. The container classes Assets, Items and
 * Plans have no list setters; each creates its list on the first get and returns that same list
 * afterwards, so callers fill the tree by adding to the returned lists. Scalar values move only
 * through plain getters and setters. Plan also offers two checks derived from its raw fields: one
 * on the end time and one on the promotion flag.
 */
package com.gardario.android.tvulite.model;

import java.util.ArrayList;
import java.util.List;

public class SsbFindPlanResponse {

    protected int mode;
    /**
     * Stays null until setASSETS is called; unlike the nested list getters, getASSETS does not
     * create it on demand.
     */
    protected Assets assets;
    protected String result;
    protected String tvucode;
    protected String docver;

    public int getMODE() {
        return mode;
    }

    public void setMODE(int value) {
        this.mode = value;
    }

    public Assets getASSETS() {
        return assets;
    }

    public void setASSETS(Assets value) {
        this.assets = value;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String value) {
        this.result = value;
    }

    public String getTvucode() {
        return tvucode;
    }

    public void setTvucode(String value) {
        this.tvucode = value;
    }

    public String getDocver() {
        return docver;
    }

    public void setDocver(String value) {
        this.docver = value;
    }

    /**
     * Wraps only the asset list; there is no setter, so assets are added through the list that
     * getASSET returns.
     */
    public static class Assets {

        protected List<Asset> asset;

        public List<Asset> getASSET() {
            // The null check runs on every call, so a new Assets yields an empty list instead of
            // null, and later calls return that same list, which keeps earlier additions.
            if (asset == null) {
                asset = new ArrayList<Asset>();
            }
            return this.asset;
        }

        public static class Asset {

            protected String name;
            protected String desc;
            /**
             * Items and plans are not created automatically; getItems and getPlans return null
             * until their setters are called.
             */
            protected Items items;
            protected Plans plans;
            /**
             * A primitive long, so it reads 0 when never set.
             */
            protected long id;

            public String getName() {
                return name;
            }

            public void setName(String value) {
                this.name = value;
            }

            public String getDesc() {
                return desc;
            }

            public void setDesc(String value) {
                this.desc = value;
            }

            public Items getItems() {
                return items;
            }

            public void setItems(Items value) {
                this.items = value;
            }

            public Plans getPlans() {
                return plans;
            }

            public void setPlans(Plans value) {
                this.plans = value;
            }

            public long getId() {
                return id;
            }

            public void setId(long value) {
                this.id = value;
            }

            /**
             * Holds only the item list and follows the same create-on-first-get rule as Assets.
             */
            public static class Items {

                protected List<Item> item;

                public List<Item> getItem() {
                    if (item == null) {
                        item = new ArrayList<Item>();
                    }
                    return this.item;
                }

                public static class Item {

                    protected String itemcode;
                    /**
                     * Like Asset's id this is a long, while a plan id is a String.
                     */
                    protected long itemid;
                    protected String name;

                    public String getItemCode() {
                        return itemcode;
                    }

                    public void setItemCode(String value) {
                        this.itemcode = value;
                    }

                    public long getItemId() {
                        return itemid;
                    }

                    public void setItemId(long value) {
                        this.itemid = value;
                    }

                    public String getName() {
                        return name;
                    }

                    public void setName(String value) {
                        this.name = value;
                    }

                }
            }

            /**
             * Holds only the plan list, created on the first getPlan call and reused afterwards.
             */
            public static class Plans {

                protected List<Plan> plan;

                public List<Plan> getPlan() {
                    if (plan == null) {
                        plan = new ArrayList<Plan>();
                    }
                    return this.plan;
                }

                public static class Plan {

                    private static final int PROMOTION_TRUE = 1;
                    private static final int PROMOTION_FALSE = 0;

                    /**
                     * The end time is checked for content only, never parsed: null, empty or
                     * whitespace-only gives true (for example "   " trims to length 0), while any
                     * non-blank text gives false.
                     */
                    public boolean isSubscribe() {
                        if (et != null && et.trim().length() > 0) {
                            return false;
                        } else {
                            return true;
                        }
                    }

                    /**
                     * Compares p with PROMOTION_TRUE alone, so any value other than 1, not only 0,
                     * yields false; an unset p is 0 and therefore false.
                     */
                    public boolean hasPromotion() {
                        if (PROMOTION_TRUE == p) {
                            return true;
                        } else {
                            return false;
                        }
                    }

                    protected String name;
                    /**
                     * Start and end times are kept as raw strings with no format checked here;
                     * isSubscribe reads only whether et is blank.
                     */
                    protected String st; // start time
                    protected String et; // end time
                    /**
                     * Durations and units are plain ints with defaults of 0, stored and returned
                     * unchanged without any conversion in this class.
                     */
                    protected int d; // duration
                    protected int du; // duration unit
                    protected String dp; // duration period
                    protected int p; // promotion flag
                    protected int pd; // promotion duration
                    protected int pdu; // promotion duration unit
                    protected String pdp; // promotion duration period
                    protected int ar; // auto renew
                    /**
                     * Unlike the long ids on Asset and Item, a plan id is a String and stays null
                     * until set.
                     */
                    protected String id;

                    public String getName() {
                        return name;
                    }

                    public void setName(String value) {
                        this.name = value;
                    }

                    public String getST() {
                        return st;
                    }

                    public void setST(String value) {
                        this.st = value;
                    }

                    /**
                     * Returns et exactly as stored, possibly null or padded with spaces, whereas
                     * isSubscribe trims it before testing.
                     */
                    public String getET() {
                        return et;
                    }

                    public void setET(String value) {
                        this.et = value;
                    }

                    public int getD() {
                        return d;
                    }

                    public void setD(int value) {
                        this.d = value;
                    }

                    public int getDU() {
                        return du;
                    }

                    public void setDU(int value) {
                        this.du = value;
                    }

                    public String getDP() {
                        return dp;
                    }

                    public void setDP(String value) {
                        this.dp = value;
                    }

                    public int getP() {
                        return p;
                    }

                    public void setP(int value) {
                        this.p = value;
                    }

                    public int getPD() {
                        return pd;
                    }

                    public void setPD(int value) {
                        this.pd = value;
                    }

                    public int getPDU() {
                        return pdu;
                    }

                    public void setPDU(int value) {
                        this.pdu = value;
                    }

                    public String getPDP() {
                        return pdp;
                    }

                    public void setPDP(String value) {
                        this.pdp = value;
                    }

                    public int getAR() {
                        return ar;
                    }

                    public void setAR(int value) {
                        this.ar = value;
                    }

                    public String getId() {
                        return id;
                    }

                    public void setId(String value) {
                        this.id = value;
                    }
                }
            }
        }
    }
}
