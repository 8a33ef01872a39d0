package tk.dorvalix.gebeta;

import java.io.Serializable;

/**
 * Immutable holder for one package. type is expected to be one of the TYPE_ codes below.
 * Serializable so that a package list can travel in fragment arguments.
 */
public class GebetaPackage implements Serializable {
    // id, duration, type, amount, price,
    private int id, duration, type, amount;
    private float price;
    private String selfCode;
    private String giftCode;

    /**
     * Codes compared against getType(). TYPE_ALL is 0, which is also an int field's default.
     */
    final static int TYPE_ALL = 0;
    final static int TYPE_DATA = 1;
    final static int TYPE_SMS = 2;
    final static int TYPE_VOICE = 3;

    /**
     * This constructor leaves selfCode and giftCode null, so getSelfCode and getGiftCode return
     * null for such packages.
     */
    public GebetaPackage(int id, int duration, int type, int amount, float price) {
        this.id = id;
        this.duration = duration;
        this.type = type;
        this.amount = amount;
        this.price = price;
    }

    /**
     * Codes are stored as given, including null.
     */
    public GebetaPackage(int id, int duration, int type, int amount, float price, String selfCode, String giftCode) {
        this.id = id;
        this.duration = duration;
        this.type = type;
        this.amount = amount;
        this.price = price;
        this.selfCode = selfCode;
        this.giftCode = giftCode;
    }

    /**
     *
     * @return id
     * returns id
     */
    public int getId() {
        return id;
    }

    /**
     *
     * @return duration
     * returns duration
     */
    public int getDuration() {
        return duration;
    }

    /**
     *
     * @return type
     * returns type of package
     */
    public int getType() {
        return type;
    }

    /**
     *
     * @return amount
     * returns amount
     */
    public int getAmount() {
        return amount;
    }

    /**
     *
     * @return price
     * returns price
     */
    public float getPrice() {
        return price;
    }

    /**
     *
     * @return selfCode
     * returns selfCode
     */
    public String getSelfCode() {
        return selfCode;
    }

    /**
     *
     * @return giftCode
     * returns giftCode
     */
    public String getGiftCode() {
        return giftCode;
    }

}
