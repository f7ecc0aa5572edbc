/*
 * Groups the values needed to submit a settlement, including its separate payment lines.
 */
package com.example.ZxswDroidAlpha.data;

import java.math.BigDecimal;

/**
 * 结算时，提交时所需的一些内容
 */
public class Settlement {
    public boolean isPaid;
    public BigDecimal balance;
    public BigDecimal payAmount;
    public String accountId;
    public String remark;
    public PaymentLine[] paymentLines;
}
