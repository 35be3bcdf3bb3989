package tech.torvarix.core

/**
 * Shared amount maths for torvaRix.
 *
 * Amounts can have more than two decimal places
 * (e.g. unit price 20.0011, VAT 3.0002 on a line), so we hold
 * money at extra precision internally and only cut it down when something is presented
 * to the user. We never use floating point — [parse] builds the 4dp value from the
 * raw string digits, so a literal like "20.0011" becomes exactly 200011 with no
 * binary-float error, and [format] puts it back exactly.
 */
object Money {
    /** Internal precision: 4 decimal places. */
    private const val SCALE: Int = 4
    private const val FACTOR: Long = 10_000L // 10^SCALE

    /**
     * Builds the 4dp fixed-point value from the digits: "20.0011" gives 200011, "-1.5" gives
     * -15000, ".5" gives 5000.
     */
    fun parse(s: String): Long {
        val t = s.trim()
        require(t.isNotEmpty()) { "empty amount" }
        val neg = t.startsWith("-")
        val body = if (neg) t.substring(1) else t
        val dot = body.indexOf('.')
        val whole = if (dot < 0) body else body.substring(0, dot)
        val fracRaw = if (dot < 0) "" else body.substring(dot + 1)
        require(whole.all { it.isDigit() } && fracRaw.all { it.isDigit() }) { "not a number: $s" }
        // Extra digits are dropped, not rounded: "1.23456" keeps "2345" and gives 12345; "1.5"
        // pads to "5000".
        val frac = (fracRaw + "0000").substring(0, SCALE)       // truncate/pad to 4dp
        val v = (if (whole.isEmpty()) 0L else whole.toLong()) * FACTOR + frac.toLong()
        return if (neg) -v else v
    }

    /** Full 4dp canonical form — what the wire expects. Never rounds (value is already fixed-point). */
    fun format(v: Long): String {
        val neg = v < 0
        val a = if (neg) -v else v
        val whole = a / FACTOR
        // Padding keeps small fractions in place: 5 formats as "0.0005", not "0.5".
        val frac = (a % FACTOR).toString().padStart(SCALE, '0')
        return (if (neg) "-" else "") + "$whole.$frac"
    }

    /**
     * Human display at 2dp for presentation only — e.g. receipts.
     * Works on the text: the fraction is cut (or padded) to two digits, not rounded.
     */
    fun display(s: String): String {
        // Only the text before the first dot and the part after it are used; a value without a dot
        // gets ".00".
        val parts = s.split('.')
        val whole = parts.getOrElse(0) { "0" }
        val frac = (parts.getOrElse(1) { "" } + "00").substring(0, 2)
        return "$whole.$frac"
    }

    /** Line total: quantity × unit price, truncated to 4dp. */
    fun multiply(qty: String, unit: String): String = format(parse(qty) * parse(unit) / FACTOR)

    /** Sum of 4dp amounts → 4dp canonical. */
    fun sum(values: List<String>): String = format(values.fold(0L) { acc, v -> acc + parse(v) })
}
