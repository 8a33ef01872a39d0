/*
 * Immutable value holder for one purchased package: a type code, its remaining and maximum
 * amounts, and the purchase and expiry times as longs. The constructor sets every field once, and
 * the getters only read them back; ActivePackageAdapter turns each instance into one list row.
 */
package tk.dorvalix.gebeta;

public class ActivePackage {

    /**
     * Package-private type codes stored in packageType; the adapter picks a display unit only for
     * DATA, SMS, MONTHLY_VOICE and NIGHT_VOICE.
     */
    static final int ALL = 0;
    static final int DATA = 1;
    static final int SMS = 2;
    static final int MONTHLY_VOICE = 3;
    static final int NIGHT_VOICE = 4;
    static final int VOICE = 5;

    private int packageType;
    private float remainingAmount;
    private float maxAmount;
    private long boughtOn;
    private long expiresOn;

    public ActivePackage(int packageType, float remainingAmount, float maxAmount, long boughtOn, long expiresOn) {
        this.packageType = packageType;
        this.remainingAmount = remainingAmount;
        this.maxAmount = maxAmount;
        this.boughtOn = boughtOn;
        this.expiresOn = expiresOn;
    }

    public int getPackageType() {
        return packageType;
    }

    public float getRemainingAmount() {
        return remainingAmount;
    }

    public float getMaxAmount() {
        return maxAmount;
    }

    public long getBoughtOn() {
        return boughtOn;
    }

    public long getExpiresOn() {
        return expiresOn;
    }
}
