/*
 * Lists the roles a piece of PDF content can take, each pairing a display label with a coarse Kind
 * that groups parties, document details, table parts, money amounts and tax lines.
 */
package tech.torvarix.core.pdf

/**
 * Declaration order sets each constant's ordinal and the order of values(), running from seller
 * fields to payment.
 */
enum class Role(val label: String, val kind: Kind) {
    SELLER_NAME("Seller name", Kind.PARTY),
    SELLER_PIN("Seller PIN", Kind.PARTY),
    SELLER_ADDRESS("Seller address", Kind.PARTY),
    SELLER_PHONE("Seller phone", Kind.PARTY),
    SELLER_EMAIL("Seller email", Kind.PARTY),
    BUYER_NAME("Customer name", Kind.PARTY),
    BUYER_PIN("Customer PIN", Kind.PARTY),
    BUYER_PHONE("Customer phone", Kind.PARTY),
    BUYER_EMAIL("Customer email", Kind.PARTY),
    DOC_IDENT("Document identifier", Kind.DOC),
    DOC_TYPE("Document type", Kind.DOC),
    DOC_NUMBER("Document number", Kind.DOC),
    DOC_DATE("Document date", Kind.DOC),
    ITEM_TABLE("Item table header", Kind.TABLE),
    COL_QTY("Quantity column", Kind.TABLE),
    COL_RATE("Rate column", Kind.TABLE),
    COL_AMOUNT("Amount column", Kind.TABLE),
    TABLE_END("Last item row", Kind.TABLE),
    LINES_TOTAL("Lines total", Kind.MONEY),
    DISCOUNT("Discount", Kind.MONEY),
    SUBTOTAL("Sub total", Kind.MONEY),
    /**
     * TAX_LINE is the only constant of Kind TAX, while TAX_TOTAL is grouped under MONEY.
     */
    TAX_LINE("Tax", Kind.TAX),
    TAX_TOTAL("Tax total", Kind.MONEY),
    GRAND_TOTAL("Grand total", Kind.MONEY),
    PAYMENT("Payment", Kind.MONEY);

    enum class Kind { PARTY, DOC, TABLE, MONEY, TAX }
}
