/*
 * Plain field holder for an order's identifiers, status code, pending flag and value.
 */
package huu.phong.streamvpn.model;

public class Order {
    public long account;
    public String orderId;
    public String sku;
    public String token;
    public int code;
    public boolean pending;
    public long value;
}
