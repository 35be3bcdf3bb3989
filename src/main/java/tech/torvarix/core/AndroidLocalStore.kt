/*
 * Keeps sales durably in one SQLite table and moves each row through CAPTURED, ACCEPTED, SIGNED or
 * REJECTED by its local_id. enqueue inserts a CAPTURED row, pending hands unfinished rows to a
 * sender oldest-first, and the mark, saveReceipt and recordAttempt methods update rows as server
 * replies arrive. Every read and write goes through the helper's writable database, which is
 * opened on first use.
 */
package tech.torvarix.core

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.time.Instant
import kotlin.io.use

private const val DB_NAME = "queue.db"

/**
 * onUpgrade does nothing, so raising this number leaves an existing table's columns as they are.
 */
private const val DB_VERSION = 1

/**
 * Crash-safe queue backed by Android SQLite. WAL + `synchronous=FULL` so a sale committed here
 * survives a hard power-cut (FULL flushes the WAL on every commit — safer than NORMAL, which can lose
 * the last committed transaction on power loss).
 *
 * Threading: every method runs on the caller's thread.
 */
class AndroidLocalStore(context: Context) : LocalStore {
    /**
     * onConfigure runs on every open, before onCreate, so WAL and FULL sync apply to each
     * connection and not only when the file is first created.
     */
    private val helper = object : SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {
        override fun onConfigure(db: SQLiteDatabase) {
            db.enableWriteAheadLogging()
            db.execSQL("PRAGMA synchronous=FULL")
        }

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS queued_sale (
                  local_id      INTEGER PRIMARY KEY AUTOINCREMENT,
                  tin           TEXT NOT NULL UNIQUE,
                  payload       TEXT NOT NULL,
                  total         TEXT NOT NULL,
                  captured_at   TEXT NOT NULL,
                  state         TEXT NOT NULL,
                  attempts      INTEGER NOT NULL DEFAULT 0,
                  server_id     INTEGER,
                  signature     TEXT,
                  last_error    TEXT,
                  offline_url   TEXT NOT NULL DEFAULT '',
                  qr_target     TEXT,
                  internal_data TEXT,
                  invoice_number INTEGER
                )
                """.trimIndent(),
            )
            // Matches pending's state filter and its local_id ordering.
            db.execSQL("CREATE INDEX IF NOT EXISTS ix_state ON queued_sale(state, local_id)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    /**
     * Each access asks the helper; the first may create the file and run onCreate.
     */
    private val db: SQLiteDatabase get() = helper.writableDatabase

    /**
     * Returns the new row's local_id, which every later update takes.
     */
    override fun enqueue(traderInvoiceNumber: String, payload: String, total: String, offlineUrl: String): Long {
        val values = ContentValues().apply {
            put("tin", traderInvoiceNumber)
            put("payload", payload)
            put("total", total)
            put("captured_at", Instant.now().toString())
            put("state", QueueState.CAPTURED.name)
            put("offline_url", offlineUrl)
        }
        // Because tin is UNIQUE, enqueueing the same trader invoice number twice throws here
        // instead of queuing the sale twice.
        return db.insertOrThrow("queued_sale", null, values)
    }

    /**
     * The sql must hold exactly one placeholder, which receives limit. The cursor is closed even
     * if mapping fails, and a state text that isn't a QueueState name makes valueOf throw.
     */
    private fun query(sql: String, limit: Int): List<QueuedSale> {
        val out = mutableListOf<QueuedSale>()
        db.rawQuery(sql, arrayOf(limit.toString())).use { c: Cursor ->
            while (c.moveToNext()) {
                out += QueuedSale(
                    localId = c.getLong(c.getColumnIndexOrThrow("local_id")),
                    traderInvoiceNumber = c.getString(c.getColumnIndexOrThrow("tin")),
                    payload = c.getString(c.getColumnIndexOrThrow("payload")),
                    total = c.getString(c.getColumnIndexOrThrow("total")),
                    capturedAt = c.getString(c.getColumnIndexOrThrow("captured_at")),
                    state = QueueState.valueOf(c.getString(c.getColumnIndexOrThrow("state"))),
                    attempts = c.getInt(c.getColumnIndexOrThrow("attempts")),
                    serverId = c.colOrNull("server_id")?.toLong(),
                    signature = c.colOrNull("signature"),
                    lastError = c.colOrNull("last_error"),
                    offlineUrl = c.colOrNull("offline_url") ?: "",
                    qrTarget = c.colOrNull("qr_target"),
                    internalData = c.colOrNull("internal_data"),
                    invoiceNumber = c.colOrNull("invoice_number")?.toLong(),
                )
            }
        }
        return out
    }

    /**
     * Numeric columns such as server_id come back as text here and are turned into Long by the
     * caller.
     */
    private fun Cursor.colOrNull(name: String): String? {
        val i = getColumnIndex(name)
        return if (isNull(i)) null else getString(i)
    }

    /**
     * SIGNED and REJECTED rows are left out, so an ACCEPTED sale stays pending until it is signed.
     */
    override fun pending(limit: Int): List<QueuedSale> = query(
        "SELECT * FROM queued_sale WHERE state IN ('CAPTURED','ACCEPTED') ORDER BY local_id LIMIT ?",
        limit,
    )

    /**
     * Newest rows come first, unlike pending.
     */
    override fun all(limit: Int): List<QueuedSale> = query(
        "SELECT * FROM queued_sale ORDER BY local_id DESC LIMIT ?",
        limit,
    )

    /**
     * Clears any earlier error but leaves the attempts count as it is.
     */
    override fun markAccepted(localId: Long, serverId: Long) {
        db.execSQL(
            "UPDATE queued_sale SET state='ACCEPTED', server_id=?, last_error=NULL WHERE local_id=?",
            arrayOf<Any?>(serverId, localId),
        )
    }

    override fun markSigned(localId: Long, serverId: Long, signature: String) {
        db.execSQL(
            "UPDATE queued_sale SET state='SIGNED', server_id=?, signature=?, last_error=NULL WHERE local_id=?",
            arrayOf<Any?>(serverId, signature, localId),
        )
    }

    /**
     * Omitted parts keep their stored values. For example, qrTarget "" with internalData null and
     * invoiceNumber 42 changes only invoice_number, because nullif turns "" into NULL and coalesce
     * then falls back to the column.
     */
    override fun saveReceipt(localId: Long, qrTarget: String, internalData: String?, invoiceNumber: Long?) {
        db.execSQL(
            "UPDATE queued_sale SET\n" +
                "  qr_target      = coalesce(nullif(?, ''), qr_target),\n" +
                "  internal_data  = coalesce(?, internal_data),\n" +
                "  invoice_number = coalesce(?, invoice_number)\n" +
                "WHERE local_id=?",
            arrayOf<Any?>(qrTarget, internalData, invoiceNumber, localId),
        )
    }

    /**
     * The reason goes into last_error, and pending no longer returns the row.
     */
    override fun markRejected(localId: Long, reason: String) {
        db.execSQL("UPDATE queued_sale SET state='REJECTED', last_error=? WHERE local_id=?", arrayOf<Any?>(reason, localId))
    }

    /**
     * The state is unchanged, so the row stays pending. A null error clears last_error while
     * attempts still increases by one.
     */
    override fun recordAttempt(localId: Long, error: String?) {
        db.execSQL("UPDATE queued_sale SET attempts=attempts+1, last_error=? WHERE local_id=?", arrayOf<Any?>(error, localId))
    }

    /**
     * States with no rows are absent from the map rather than mapped to 0.
     */
    override fun countByState(): Map<QueueState, Int> {
        val m = mutableMapOf<QueueState, Int>()
        db.rawQuery("SELECT state, count(*) c FROM queued_sale GROUP BY state", null).use { c ->
            while (c.moveToNext()) {
                m[QueueState.valueOf(c.getString(0))] = c.getInt(1)
            }
        }
        return m
    }

    override fun close() = helper.close()
}
