// Stand-in for the app-store/payment service: it answers unpaid; only a test's own call to setPaid may change that.
package billing;

public class Billing {
    private static boolean paid;

    public static void setPaid(boolean value) {
        paid = value;
    }

    public static boolean pay(String id, String subject, String amount) {
        return paid;
    }
}
