/*
 * Stores, removes and reads rows of the SQLite table notification_log through Room, converting
 * each row to and from a NotificationLog with thirty-eight columns. The constructor prepares one
 * insert adapter and three reusable delete statements over the shared RoomDatabase. Every write
 * method runs through CoroutinesRoom.execute inside its own transaction and hands its statement
 * back when it finishes. Reads come in two forms: suspend calls that query once and release their
 * query object straight away, and Flows that re-run their query whenever Room reports a change to
 * notification_log. The Flows release their query object only when the callable is finalized.
 */
package com.brivatia.meido.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements each NotificationLogDao operation against one RoomDatabase, with all column-to-field
 * mapping written out inline in each method. A schema change has to be mirrored in four places:
 * the insert column list, the bind positions, and the three read paths that build a
 * NotificationLog from a cursor (observeAll, observeById and getAll).
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class NotificationLogDao_Impl implements NotificationLogDao {
  // Database that every statement, transaction and query in this class runs against. The same
  // instance is passed to the insert adapter and to each shared delete statement, so all of them
  // compile against it.
  private final RoomDatabase __db;

  // Insert helper built once in the constructor and reused by every insert call. It holds one
  // compiled INSERT statement that it hands out again whenever no other insert is using it, and it
  // calls bind to fill in each entity.
  private final EntityInsertionAdapter<NotificationLog> __insertionAdapterOfNotificationLog;

  // Reusable DELETE filtered by chatId. It has one placeholder, which deleteForChat fills in
  // before each run.
  private final SharedSQLiteStatement __preparedStmtOfDeleteForChat;

  // Reusable DELETE for rows whose postTime is below a cutoff. It has one placeholder, which
  // deleteOlderThan fills in before each run.
  private final SharedSQLiteStatement __preparedStmtOfDeleteOlderThan;

  // Reusable DELETE with no filter and no placeholders. It is used only by deleteAll.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Only creates the statement holders. Nothing in this constructor runs SQL, so it reads no table
  // and writes none.
  public NotificationLogDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Anonymous adapter that pairs the INSERT text with the code that copies one NotificationLog
    // into its placeholders.
    this.__insertionAdapterOfNotificationLog = new EntityInsertionAdapter<NotificationLog>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The thirty-eight placeholders follow the thirty-eight column names in the same order,
        // and bind fills them by position. The first placeholder is wrapped in nullif(?, 0). An id
        // of 0 therefore reaches SQLite as NULL, so the database can assign the key, while an id
        // of 42 is stored as 42. OR ABORT makes a constraint violation fail the statement with an
        // exception instead of replacing or skipping the row. One such violation is reusing an id
        // that already exists.
        return "INSERT OR ABORT INTO `notification_log` (`id`,`postTime`,`receivedAt`,`source`,`chatId`,`contentHash`,`packageName`,`notificationKey`,`notificationId`,`tag`,`groupKey`,`isGroupSummary`,`category`,`channelId`,`shortcutId`,`sortKey`,`flags`,`title`,`text`,`bigText`,`subText`,`conversationTitle`,`isGroupConversation`,`selfDisplayName`,`textLinesJson`,`hasMessagingStyle`,`messageCount`,`messagesJson`,`historicMessageCount`,`historicMessagesJson`,`hasImage`,`hasLargeIcon`,`hasBigPicture`,`hasImageMessage`,`actionsJson`,`actionCount`,`hasReplyAction`,`rawExtrasJson`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Positions 1 to 38 must stay in step with the column list in createQuery. Shifting one
      // index would write every later value into the wrong column, and values of the same type
      // would give no error. Optional fields get bindNull when absent. The rest are bound directly
      // from their getters.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final NotificationLog entity) {
        // The id is bound as it is. It is the nullif in the SQL, not this line, that turns 0 into
        // NULL.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getPostTime());
        statement.bindLong(3, entity.getReceivedAt());
        // source, contentHash, packageName and notificationKey are bound without a null check,
        // unlike tag and the other optional text columns below.
        statement.bindString(4, entity.getSource());
        // chatId is an optional Long. A missing chat is stored as SQL NULL rather than 0. Such
        // rows never match deleteForChat, because NULL is never equal to a bound value.
        if (entity.getChatId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getChatId());
        }
        statement.bindString(6, entity.getContentHash());
        statement.bindString(7, entity.getPackageName());
        statement.bindString(8, entity.getNotificationKey());
        // notificationId is an int widened to long, because SQLite has a single integer binding.
        statement.bindLong(9, entity.getNotificationId());
        if (entity.getTag() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getTag());
        }
        if (entity.getGroupKey() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getGroupKey());
        }
        // Booleans are stored as integers: true becomes 1 and false becomes 0. The read paths
        // treat any nonzero value as true.
        final int _tmp = entity.isGroupSummary() ? 1 : 0;
        statement.bindLong(12, _tmp);
        if (entity.getCategory() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getCategory());
        }
        if (entity.getChannelId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getChannelId());
        }
        if (entity.getShortcutId() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getShortcutId());
        }
        if (entity.getSortKey() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getSortKey());
        }
        // flags is stored as the plain integer. No bits are split out or checked here.
        statement.bindLong(17, entity.getFlags());
        if (entity.getTitle() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getTitle());
        }
        if (entity.getText() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getText());
        }
        if (entity.getBigText() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getBigText());
        }
        if (entity.getSubText() == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, entity.getSubText());
        }
        if (entity.getConversationTitle() == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, entity.getConversationTitle());
        }
        // isGroupConversation is a nullable Boolean, so it keeps three states: null stays NULL,
        // true becomes 1 and false becomes 0. The read paths undo this the same way, so an unknown
        // value comes back as null and not as false.
        final Integer _tmp_1 = entity.isGroupConversation() == null ? null : (entity.isGroupConversation() ? 1 : 0);
        if (_tmp_1 == null) {
          statement.bindNull(23);
        } else {
          statement.bindLong(23, _tmp_1);
        }
        if (entity.getSelfDisplayName() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getSelfDisplayName());
        }
        // The JSON columns (textLinesJson, messagesJson, historicMessagesJson, actionsJson,
        // rawExtrasJson) are bound as opaque text. Nothing here parses or checks their contents.
        statement.bindString(25, entity.getTextLinesJson());
        final int _tmp_2 = entity.getHasMessagingStyle() ? 1 : 0;
        statement.bindLong(26, _tmp_2);
        // messageCount and historicMessageCount are stored as given. They are not derived from the
        // JSON text bound next to them.
        statement.bindLong(27, entity.getMessageCount());
        statement.bindString(28, entity.getMessagesJson());
        statement.bindLong(29, entity.getHistoricMessageCount());
        statement.bindString(30, entity.getHistoricMessagesJson());
        final int _tmp_3 = entity.getHasImage() ? 1 : 0;
        statement.bindLong(31, _tmp_3);
        final int _tmp_4 = entity.getHasLargeIcon() ? 1 : 0;
        statement.bindLong(32, _tmp_4);
        final int _tmp_5 = entity.getHasBigPicture() ? 1 : 0;
        statement.bindLong(33, _tmp_5);
        final int _tmp_6 = entity.getHasImageMessage() ? 1 : 0;
        statement.bindLong(34, _tmp_6);
        statement.bindString(35, entity.getActionsJson());
        // actionCount is bound as its own value and is not computed from actionsJson.
        statement.bindLong(36, entity.getActionCount());
        final int _tmp_7 = entity.getHasReplyAction() ? 1 : 0;
        statement.bindLong(37, _tmp_7);
        // Position 38 is the last placeholder. A new column needs a new position here and a
        // matching name and placeholder in createQuery.
        statement.bindString(38, entity.getRawExtrasJson());
      }
    };
    // Holder for the per-chat delete. Its SQL is supplied through createQuery and compiled when
    // the statement is first acquired.
    this.__preparedStmtOfDeleteForChat = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Rows whose chatId is NULL are never removed by this statement, because equality with
        // NULL is never true in SQL.
        final String _query = "DELETE FROM notification_log WHERE chatId = ?";
        return _query;
      }
    };
    // Holder for the age-based delete used by deleteOlderThan.
    this.__preparedStmtOfDeleteOlderThan = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The comparison is strict. With a cutoff of 1000, a row with postTime 999 is deleted and
        // a row with postTime 1000 is kept.
        final String _query = "DELETE FROM notification_log WHERE postTime < ?";
        return _query;
      }
    };
    // Holder for the unfiltered delete used by deleteAll.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // With no WHERE clause, this empties the whole table in one statement.
        final String _query = "DELETE FROM notification_log";
        return _query;
      }
    };
  }

  // Suspends until one row is inserted, then returns its row id. The second argument to execute
  // marks the work as transactional, and the callable also opens its own transaction around the
  // single insert. The returned Long comes from insertAndReturnId. When the entity's id was 0,
  // this is the key SQLite chose for the new row.
  @Override
  public Object insert(final NotificationLog log, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // setTransactionSuccessful is reached only when the insert returns normally. An ABORT or
        // any other exception leaves the transaction unmarked, and endTransaction then rolls it
        // back before the exception reaches the caller.
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfNotificationLog.insertAndReturnId(log);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          // Runs on both success and failure, so the transaction is never left open on this
          // connection.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Suspends until every row with the given chatId is removed. It returns Unit, so the caller
  // cannot learn how many rows matched.
  @Override
  public Object deleteForChat(final long chatId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // acquire hands out the shared compiled statement, or a separate one if the shared one is
        // in use. The outer finally must release it, so that later calls can reuse it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteForChat.acquire();
        int _argIndex = 1;
        // Index 1 is the single placeholder in the DELETE. The value is bound before the
        // transaction starts.
        _stmt.bindLong(_argIndex, chatId);
        try {
          __db.beginTransaction();
          try {
            // The affected-row count is discarded. A chatId with no rows deletes nothing and still
            // commits.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Release happens after endTransaction, in the outer finally, so the statement is
          // returned even when the delete throws.
          __preparedStmtOfDeleteForChat.release(_stmt);
        }
      }
    }, $completion);
  }

  // Suspends until rows with postTime strictly below the cutoff are removed, then returns how many
  // went. Units are whatever the stored postTime values use. The cutoff is compared as a plain
  // integer.
  @Override
  public Object deleteOlderThan(final long cutoff, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOlderThan.acquire();
        int _argIndex = 1;
        // The cutoff fills the one placeholder of the DELETE ... postTime < ? statement.
        _stmt.bindLong(_argIndex, cutoff);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete reports the number of rows removed. Take rows at postTime 500,
            // 999 and 1000 with a cutoff of 1000: the result is 2, and the row at 1000 remains.
            final Integer _result = _stmt.executeUpdateDelete();
            // The count is taken before the commit mark. If the commit step fails, the exception
            // propagates and the count is never returned.
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Returns the shared statement for reuse, whether the delete succeeded or threw.
          __preparedStmtOfDeleteOlderThan.release(_stmt);
        }
      }
    }, $completion);
  }

  // Suspends until the table is emptied. Like the other writes, it runs in its own transaction, so
  // any open Flow sees the table go from full to empty in one change.
  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // No bind call is needed, because this statement has no placeholders.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        try {
          __db.beginTransaction();
          try {
            // The number of rows removed is not returned. On an already empty table, the call
            // simply commits nothing.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Handed back in the outer finally, after the transaction has ended.
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns a Flow that, while collected, emits the whole table newest first. It then runs the
  // query again each time Room marks notification_log as changed. One query object is acquired
  // here and shared by every re-run, which is why it is released in finalize and not after each
  // call.
  @Override
  public Flow<List<NotificationLog>> observeAll() {
    // Rows with equal postTime are ordered by id, descending. Of two rows posted at 1000 with ids
    // 7 and 9, id 9 comes first.
    final String _sql = "SELECT * FROM notification_log ORDER BY postTime DESC, id DESC";
    // The 0 is the number of bind arguments, since this query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The false flag means the read is not wrapped in a transaction. The table array names the
    // only table whose changes trigger a re-run.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"notification_log"}, new Callable<List<NotificationLog>>() {
      @Override
      @NonNull
      public List<NotificationLog> call() throws Exception {
        // Each run opens a fresh cursor on the shared query object. The cursor is always closed in
        // the finally below, even when mapping a row throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per run, before the row loop.
          // getColumnIndexOrThrow fails the whole run if any named column is missing from the
          // result.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPostTime = CursorUtil.getColumnIndexOrThrow(_cursor, "postTime");
          final int _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAt");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfChatId = CursorUtil.getColumnIndexOrThrow(_cursor, "chatId");
          final int _cursorIndexOfContentHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contentHash");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfNotificationKey = CursorUtil.getColumnIndexOrThrow(_cursor, "notificationKey");
          final int _cursorIndexOfNotificationId = CursorUtil.getColumnIndexOrThrow(_cursor, "notificationId");
          final int _cursorIndexOfTag = CursorUtil.getColumnIndexOrThrow(_cursor, "tag");
          final int _cursorIndexOfGroupKey = CursorUtil.getColumnIndexOrThrow(_cursor, "groupKey");
          final int _cursorIndexOfIsGroupSummary = CursorUtil.getColumnIndexOrThrow(_cursor, "isGroupSummary");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "channelId");
          final int _cursorIndexOfShortcutId = CursorUtil.getColumnIndexOrThrow(_cursor, "shortcutId");
          final int _cursorIndexOfSortKey = CursorUtil.getColumnIndexOrThrow(_cursor, "sortKey");
          final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfBigText = CursorUtil.getColumnIndexOrThrow(_cursor, "bigText");
          final int _cursorIndexOfSubText = CursorUtil.getColumnIndexOrThrow(_cursor, "subText");
          final int _cursorIndexOfConversationTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationTitle");
          final int _cursorIndexOfIsGroupConversation = CursorUtil.getColumnIndexOrThrow(_cursor, "isGroupConversation");
          final int _cursorIndexOfSelfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "selfDisplayName");
          final int _cursorIndexOfTextLinesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "textLinesJson");
          final int _cursorIndexOfHasMessagingStyle = CursorUtil.getColumnIndexOrThrow(_cursor, "hasMessagingStyle");
          final int _cursorIndexOfMessageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "messageCount");
          final int _cursorIndexOfMessagesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "messagesJson");
          final int _cursorIndexOfHistoricMessageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "historicMessageCount");
          final int _cursorIndexOfHistoricMessagesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "historicMessagesJson");
          final int _cursorIndexOfHasImage = CursorUtil.getColumnIndexOrThrow(_cursor, "hasImage");
          final int _cursorIndexOfHasLargeIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "hasLargeIcon");
          final int _cursorIndexOfHasBigPicture = CursorUtil.getColumnIndexOrThrow(_cursor, "hasBigPicture");
          final int _cursorIndexOfHasImageMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "hasImageMessage");
          final int _cursorIndexOfActionsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "actionsJson");
          final int _cursorIndexOfActionCount = CursorUtil.getColumnIndexOrThrow(_cursor, "actionCount");
          final int _cursorIndexOfHasReplyAction = CursorUtil.getColumnIndexOrThrow(_cursor, "hasReplyAction");
          final int _cursorIndexOfRawExtrasJson = CursorUtil.getColumnIndexOrThrow(_cursor, "rawExtrasJson");
          // The list is sized from the cursor's row count to avoid regrowth. An empty table yields
          // an empty list and never null.
          final List<NotificationLog> _result = new ArrayList<NotificationLog>(_cursor.getCount());
          // moveToNext starts before the first row, so every row is visited once, in the ORDER BY
          // order.
          while (_cursor.moveToNext()) {
            final NotificationLog _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpPostTime;
            _tmpPostTime = _cursor.getLong(_cursorIndexOfPostTime);
            final long _tmpReceivedAt;
            _tmpReceivedAt = _cursor.getLong(_cursorIndexOfReceivedAt);
            final String _tmpSource;
            _tmpSource = _cursor.getString(_cursorIndexOfSource);
            final Long _tmpChatId;
            // chatId is read back as null for SQL NULL. Reading it with getLong alone would turn
            // NULL into 0 and make it indistinguishable from a real chat 0.
            if (_cursor.isNull(_cursorIndexOfChatId)) {
              _tmpChatId = null;
            } else {
              _tmpChatId = _cursor.getLong(_cursorIndexOfChatId);
            }
            final String _tmpContentHash;
            _tmpContentHash = _cursor.getString(_cursorIndexOfContentHash);
            final String _tmpPackageName;
            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            final String _tmpNotificationKey;
            _tmpNotificationKey = _cursor.getString(_cursorIndexOfNotificationKey);
            final int _tmpNotificationId;
            // notificationId was stored from an int, so getInt reads it back without loss.
            _tmpNotificationId = _cursor.getInt(_cursorIndexOfNotificationId);
            final String _tmpTag;
            if (_cursor.isNull(_cursorIndexOfTag)) {
              _tmpTag = null;
            } else {
              _tmpTag = _cursor.getString(_cursorIndexOfTag);
            }
            final String _tmpGroupKey;
            if (_cursor.isNull(_cursorIndexOfGroupKey)) {
              _tmpGroupKey = null;
            } else {
              _tmpGroupKey = _cursor.getString(_cursorIndexOfGroupKey);
            }
            // Integer-to-boolean columns treat any nonzero value as true. A stored 2 would read as
            // true, and only 0 reads as false.
            final boolean _tmpIsGroupSummary;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsGroupSummary);
            _tmpIsGroupSummary = _tmp != 0;
            final String _tmpCategory;
            if (_cursor.isNull(_cursorIndexOfCategory)) {
              _tmpCategory = null;
            } else {
              _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
            }
            final String _tmpChannelId;
            if (_cursor.isNull(_cursorIndexOfChannelId)) {
              _tmpChannelId = null;
            } else {
              _tmpChannelId = _cursor.getString(_cursorIndexOfChannelId);
            }
            final String _tmpShortcutId;
            if (_cursor.isNull(_cursorIndexOfShortcutId)) {
              _tmpShortcutId = null;
            } else {
              _tmpShortcutId = _cursor.getString(_cursorIndexOfShortcutId);
            }
            final String _tmpSortKey;
            if (_cursor.isNull(_cursorIndexOfSortKey)) {
              _tmpSortKey = null;
            } else {
              _tmpSortKey = _cursor.getString(_cursorIndexOfSortKey);
            }
            final int _tmpFlags;
            _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpText;
            if (_cursor.isNull(_cursorIndexOfText)) {
              _tmpText = null;
            } else {
              _tmpText = _cursor.getString(_cursorIndexOfText);
            }
            final String _tmpBigText;
            if (_cursor.isNull(_cursorIndexOfBigText)) {
              _tmpBigText = null;
            } else {
              _tmpBigText = _cursor.getString(_cursorIndexOfBigText);
            }
            final String _tmpSubText;
            if (_cursor.isNull(_cursorIndexOfSubText)) {
              _tmpSubText = null;
            } else {
              _tmpSubText = _cursor.getString(_cursorIndexOfSubText);
            }
            final String _tmpConversationTitle;
            if (_cursor.isNull(_cursorIndexOfConversationTitle)) {
              _tmpConversationTitle = null;
            } else {
              _tmpConversationTitle = _cursor.getString(_cursorIndexOfConversationTitle);
            }
            // The nullable boolean is decoded in two steps. SQL NULL becomes a null Integer and
            // then a null Boolean, while 0 and 1 become false and true.
            final Boolean _tmpIsGroupConversation;
            final Integer _tmp_1;
            if (_cursor.isNull(_cursorIndexOfIsGroupConversation)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getInt(_cursorIndexOfIsGroupConversation);
            }
            if (_tmp_1 == null) {
              _tmpIsGroupConversation = null;
            } else {
              _tmpIsGroupConversation = _tmp_1 != 0;
            }
            final String _tmpSelfDisplayName;
            if (_cursor.isNull(_cursorIndexOfSelfDisplayName)) {
              _tmpSelfDisplayName = null;
            } else {
              _tmpSelfDisplayName = _cursor.getString(_cursorIndexOfSelfDisplayName);
            }
            // Non-null text columns are read with getString and no NULL check, matching how the
            // insert binds them without one.
            final String _tmpTextLinesJson;
            _tmpTextLinesJson = _cursor.getString(_cursorIndexOfTextLinesJson);
            final boolean _tmpHasMessagingStyle;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfHasMessagingStyle);
            _tmpHasMessagingStyle = _tmp_2 != 0;
            final int _tmpMessageCount;
            _tmpMessageCount = _cursor.getInt(_cursorIndexOfMessageCount);
            final String _tmpMessagesJson;
            _tmpMessagesJson = _cursor.getString(_cursorIndexOfMessagesJson);
            final int _tmpHistoricMessageCount;
            _tmpHistoricMessageCount = _cursor.getInt(_cursorIndexOfHistoricMessageCount);
            final String _tmpHistoricMessagesJson;
            _tmpHistoricMessagesJson = _cursor.getString(_cursorIndexOfHistoricMessagesJson);
            final boolean _tmpHasImage;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfHasImage);
            _tmpHasImage = _tmp_3 != 0;
            final boolean _tmpHasLargeIcon;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfHasLargeIcon);
            _tmpHasLargeIcon = _tmp_4 != 0;
            final boolean _tmpHasBigPicture;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfHasBigPicture);
            _tmpHasBigPicture = _tmp_5 != 0;
            final boolean _tmpHasImageMessage;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfHasImageMessage);
            _tmpHasImageMessage = _tmp_6 != 0;
            final String _tmpActionsJson;
            _tmpActionsJson = _cursor.getString(_cursorIndexOfActionsJson);
            final int _tmpActionCount;
            _tmpActionCount = _cursor.getInt(_cursorIndexOfActionCount);
            final boolean _tmpHasReplyAction;
            final int _tmp_7;
            _tmp_7 = _cursor.getInt(_cursorIndexOfHasReplyAction);
            _tmpHasReplyAction = _tmp_7 != 0;
            final String _tmpRawExtrasJson;
            _tmpRawExtrasJson = _cursor.getString(_cursorIndexOfRawExtrasJson);
            // The arguments follow NotificationLog's constructor order. Many neighbours share a
            // type (String or boolean), so a swap would compile and silently exchange fields.
            _item = new NotificationLog(_tmpId,_tmpPostTime,_tmpReceivedAt,_tmpSource,_tmpChatId,_tmpContentHash,_tmpPackageName,_tmpNotificationKey,_tmpNotificationId,_tmpTag,_tmpGroupKey,_tmpIsGroupSummary,_tmpCategory,_tmpChannelId,_tmpShortcutId,_tmpSortKey,_tmpFlags,_tmpTitle,_tmpText,_tmpBigText,_tmpSubText,_tmpConversationTitle,_tmpIsGroupConversation,_tmpSelfDisplayName,_tmpTextLinesJson,_tmpHasMessagingStyle,_tmpMessageCount,_tmpMessagesJson,_tmpHistoricMessageCount,_tmpHistoricMessagesJson,_tmpHasImage,_tmpHasLargeIcon,_tmpHasBigPicture,_tmpHasImageMessage,_tmpActionsJson,_tmpActionCount,_tmpHasReplyAction,_tmpRawExtrasJson);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing here keeps the cursor's memory from staying open between emissions, while the
          // query object stays alive for the next run.
          _cursor.close();
        }
      }

      // The shared query object lives as long as this callable. It is returned to Room's pool only
      // when the callable is collected as garbage.
      @Override
      protected void finalize() {
        // After this release, the query object may be reused by other queries, so nothing here may
        // touch it again.
        _statement.release();
      }
    });
  }

  // Returns a Flow of the row with this id, or of null when no such row exists. It re-runs on any
  // change to notification_log, including changes to other rows, so the same value may be emitted
  // more than once.
  @Override
  public Flow<NotificationLog> observeById(final long id) {
    final String _sql = "SELECT * FROM notification_log WHERE id = ?";
    // One bind argument is reserved for the id placeholder.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is bound once, when the Flow is built. Every re-run queries the same id.
    _statement.bindLong(_argIndex, id);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"notification_log"}, new Callable<NotificationLog>() {
      @Override
      @Nullable
      public NotificationLog call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPostTime = CursorUtil.getColumnIndexOrThrow(_cursor, "postTime");
          final int _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAt");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfChatId = CursorUtil.getColumnIndexOrThrow(_cursor, "chatId");
          final int _cursorIndexOfContentHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contentHash");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfNotificationKey = CursorUtil.getColumnIndexOrThrow(_cursor, "notificationKey");
          final int _cursorIndexOfNotificationId = CursorUtil.getColumnIndexOrThrow(_cursor, "notificationId");
          final int _cursorIndexOfTag = CursorUtil.getColumnIndexOrThrow(_cursor, "tag");
          final int _cursorIndexOfGroupKey = CursorUtil.getColumnIndexOrThrow(_cursor, "groupKey");
          final int _cursorIndexOfIsGroupSummary = CursorUtil.getColumnIndexOrThrow(_cursor, "isGroupSummary");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "channelId");
          final int _cursorIndexOfShortcutId = CursorUtil.getColumnIndexOrThrow(_cursor, "shortcutId");
          final int _cursorIndexOfSortKey = CursorUtil.getColumnIndexOrThrow(_cursor, "sortKey");
          final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfBigText = CursorUtil.getColumnIndexOrThrow(_cursor, "bigText");
          final int _cursorIndexOfSubText = CursorUtil.getColumnIndexOrThrow(_cursor, "subText");
          final int _cursorIndexOfConversationTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationTitle");
          final int _cursorIndexOfIsGroupConversation = CursorUtil.getColumnIndexOrThrow(_cursor, "isGroupConversation");
          final int _cursorIndexOfSelfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "selfDisplayName");
          final int _cursorIndexOfTextLinesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "textLinesJson");
          final int _cursorIndexOfHasMessagingStyle = CursorUtil.getColumnIndexOrThrow(_cursor, "hasMessagingStyle");
          final int _cursorIndexOfMessageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "messageCount");
          final int _cursorIndexOfMessagesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "messagesJson");
          final int _cursorIndexOfHistoricMessageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "historicMessageCount");
          final int _cursorIndexOfHistoricMessagesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "historicMessagesJson");
          final int _cursorIndexOfHasImage = CursorUtil.getColumnIndexOrThrow(_cursor, "hasImage");
          final int _cursorIndexOfHasLargeIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "hasLargeIcon");
          final int _cursorIndexOfHasBigPicture = CursorUtil.getColumnIndexOrThrow(_cursor, "hasBigPicture");
          final int _cursorIndexOfHasImageMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "hasImageMessage");
          final int _cursorIndexOfActionsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "actionsJson");
          final int _cursorIndexOfActionCount = CursorUtil.getColumnIndexOrThrow(_cursor, "actionCount");
          final int _cursorIndexOfHasReplyAction = CursorUtil.getColumnIndexOrThrow(_cursor, "hasReplyAction");
          final int _cursorIndexOfRawExtrasJson = CursorUtil.getColumnIndexOrThrow(_cursor, "rawExtrasJson");
          final NotificationLog _result;
          // Only the first row is read. Because the filter is on id, at most one row is expected.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpPostTime;
            _tmpPostTime = _cursor.getLong(_cursorIndexOfPostTime);
            final long _tmpReceivedAt;
            _tmpReceivedAt = _cursor.getLong(_cursorIndexOfReceivedAt);
            final String _tmpSource;
            _tmpSource = _cursor.getString(_cursorIndexOfSource);
            final Long _tmpChatId;
            if (_cursor.isNull(_cursorIndexOfChatId)) {
              _tmpChatId = null;
            } else {
              _tmpChatId = _cursor.getLong(_cursorIndexOfChatId);
            }
            final String _tmpContentHash;
            _tmpContentHash = _cursor.getString(_cursorIndexOfContentHash);
            final String _tmpPackageName;
            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            final String _tmpNotificationKey;
            _tmpNotificationKey = _cursor.getString(_cursorIndexOfNotificationKey);
            final int _tmpNotificationId;
            _tmpNotificationId = _cursor.getInt(_cursorIndexOfNotificationId);
            final String _tmpTag;
            if (_cursor.isNull(_cursorIndexOfTag)) {
              _tmpTag = null;
            } else {
              _tmpTag = _cursor.getString(_cursorIndexOfTag);
            }
            final String _tmpGroupKey;
            if (_cursor.isNull(_cursorIndexOfGroupKey)) {
              _tmpGroupKey = null;
            } else {
              _tmpGroupKey = _cursor.getString(_cursorIndexOfGroupKey);
            }
            final boolean _tmpIsGroupSummary;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsGroupSummary);
            _tmpIsGroupSummary = _tmp != 0;
            final String _tmpCategory;
            if (_cursor.isNull(_cursorIndexOfCategory)) {
              _tmpCategory = null;
            } else {
              _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
            }
            final String _tmpChannelId;
            if (_cursor.isNull(_cursorIndexOfChannelId)) {
              _tmpChannelId = null;
            } else {
              _tmpChannelId = _cursor.getString(_cursorIndexOfChannelId);
            }
            final String _tmpShortcutId;
            if (_cursor.isNull(_cursorIndexOfShortcutId)) {
              _tmpShortcutId = null;
            } else {
              _tmpShortcutId = _cursor.getString(_cursorIndexOfShortcutId);
            }
            final String _tmpSortKey;
            if (_cursor.isNull(_cursorIndexOfSortKey)) {
              _tmpSortKey = null;
            } else {
              _tmpSortKey = _cursor.getString(_cursorIndexOfSortKey);
            }
            final int _tmpFlags;
            _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpText;
            if (_cursor.isNull(_cursorIndexOfText)) {
              _tmpText = null;
            } else {
              _tmpText = _cursor.getString(_cursorIndexOfText);
            }
            final String _tmpBigText;
            if (_cursor.isNull(_cursorIndexOfBigText)) {
              _tmpBigText = null;
            } else {
              _tmpBigText = _cursor.getString(_cursorIndexOfBigText);
            }
            final String _tmpSubText;
            if (_cursor.isNull(_cursorIndexOfSubText)) {
              _tmpSubText = null;
            } else {
              _tmpSubText = _cursor.getString(_cursorIndexOfSubText);
            }
            final String _tmpConversationTitle;
            if (_cursor.isNull(_cursorIndexOfConversationTitle)) {
              _tmpConversationTitle = null;
            } else {
              _tmpConversationTitle = _cursor.getString(_cursorIndexOfConversationTitle);
            }
            final Boolean _tmpIsGroupConversation;
            final Integer _tmp_1;
            if (_cursor.isNull(_cursorIndexOfIsGroupConversation)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getInt(_cursorIndexOfIsGroupConversation);
            }
            if (_tmp_1 == null) {
              _tmpIsGroupConversation = null;
            } else {
              _tmpIsGroupConversation = _tmp_1 != 0;
            }
            final String _tmpSelfDisplayName;
            if (_cursor.isNull(_cursorIndexOfSelfDisplayName)) {
              _tmpSelfDisplayName = null;
            } else {
              _tmpSelfDisplayName = _cursor.getString(_cursorIndexOfSelfDisplayName);
            }
            final String _tmpTextLinesJson;
            _tmpTextLinesJson = _cursor.getString(_cursorIndexOfTextLinesJson);
            final boolean _tmpHasMessagingStyle;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfHasMessagingStyle);
            _tmpHasMessagingStyle = _tmp_2 != 0;
            final int _tmpMessageCount;
            _tmpMessageCount = _cursor.getInt(_cursorIndexOfMessageCount);
            final String _tmpMessagesJson;
            _tmpMessagesJson = _cursor.getString(_cursorIndexOfMessagesJson);
            final int _tmpHistoricMessageCount;
            _tmpHistoricMessageCount = _cursor.getInt(_cursorIndexOfHistoricMessageCount);
            final String _tmpHistoricMessagesJson;
            _tmpHistoricMessagesJson = _cursor.getString(_cursorIndexOfHistoricMessagesJson);
            final boolean _tmpHasImage;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfHasImage);
            _tmpHasImage = _tmp_3 != 0;
            final boolean _tmpHasLargeIcon;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfHasLargeIcon);
            _tmpHasLargeIcon = _tmp_4 != 0;
            final boolean _tmpHasBigPicture;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfHasBigPicture);
            _tmpHasBigPicture = _tmp_5 != 0;
            final boolean _tmpHasImageMessage;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfHasImageMessage);
            _tmpHasImageMessage = _tmp_6 != 0;
            final String _tmpActionsJson;
            _tmpActionsJson = _cursor.getString(_cursorIndexOfActionsJson);
            final int _tmpActionCount;
            _tmpActionCount = _cursor.getInt(_cursorIndexOfActionCount);
            final boolean _tmpHasReplyAction;
            final int _tmp_7;
            _tmp_7 = _cursor.getInt(_cursorIndexOfHasReplyAction);
            _tmpHasReplyAction = _tmp_7 != 0;
            final String _tmpRawExtrasJson;
            _tmpRawExtrasJson = _cursor.getString(_cursorIndexOfRawExtrasJson);
            // The row is built with the same argument order as in observeAll and getAll. All three
            // must change together.
            _result = new NotificationLog(_tmpId,_tmpPostTime,_tmpReceivedAt,_tmpSource,_tmpChatId,_tmpContentHash,_tmpPackageName,_tmpNotificationKey,_tmpNotificationId,_tmpTag,_tmpGroupKey,_tmpIsGroupSummary,_tmpCategory,_tmpChannelId,_tmpShortcutId,_tmpSortKey,_tmpFlags,_tmpTitle,_tmpText,_tmpBigText,_tmpSubText,_tmpConversationTitle,_tmpIsGroupConversation,_tmpSelfDisplayName,_tmpTextLinesJson,_tmpHasMessagingStyle,_tmpMessageCount,_tmpMessagesJson,_tmpHistoricMessageCount,_tmpHistoricMessagesJson,_tmpHasImage,_tmpHasLargeIcon,_tmpHasBigPicture,_tmpHasImageMessage,_tmpActionsJson,_tmpActionCount,_tmpHasReplyAction,_tmpRawExtrasJson);
          } else {
            // No matching row, either not yet inserted or already deleted, is emitted as null
            // rather than as an error.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // As in observeAll, the bound query object is held until this callable is finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Suspends and returns every row once, oldest first. The result does not follow later changes,
  // because this is a one-shot read.
  @Override
  public Object getAll(final Continuation<? super List<NotificationLog>> $completion) {
    // This order is the reverse of observeAll. Equal postTime values fall back to ascending id, so
    // of ids 7 and 9 posted at 1000, id 7 comes first.
    final String _sql = "SELECT * FROM notification_log ORDER BY postTime ASC, id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // A cancellation signal is created and handed to execute together with the query callable.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag means no transaction is opened around this read.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<NotificationLog>>() {
      @Override
      @NonNull
      public List<NotificationLog> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPostTime = CursorUtil.getColumnIndexOrThrow(_cursor, "postTime");
          final int _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAt");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfChatId = CursorUtil.getColumnIndexOrThrow(_cursor, "chatId");
          final int _cursorIndexOfContentHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contentHash");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfNotificationKey = CursorUtil.getColumnIndexOrThrow(_cursor, "notificationKey");
          final int _cursorIndexOfNotificationId = CursorUtil.getColumnIndexOrThrow(_cursor, "notificationId");
          final int _cursorIndexOfTag = CursorUtil.getColumnIndexOrThrow(_cursor, "tag");
          final int _cursorIndexOfGroupKey = CursorUtil.getColumnIndexOrThrow(_cursor, "groupKey");
          final int _cursorIndexOfIsGroupSummary = CursorUtil.getColumnIndexOrThrow(_cursor, "isGroupSummary");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "channelId");
          final int _cursorIndexOfShortcutId = CursorUtil.getColumnIndexOrThrow(_cursor, "shortcutId");
          final int _cursorIndexOfSortKey = CursorUtil.getColumnIndexOrThrow(_cursor, "sortKey");
          final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfBigText = CursorUtil.getColumnIndexOrThrow(_cursor, "bigText");
          final int _cursorIndexOfSubText = CursorUtil.getColumnIndexOrThrow(_cursor, "subText");
          final int _cursorIndexOfConversationTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationTitle");
          final int _cursorIndexOfIsGroupConversation = CursorUtil.getColumnIndexOrThrow(_cursor, "isGroupConversation");
          final int _cursorIndexOfSelfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "selfDisplayName");
          final int _cursorIndexOfTextLinesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "textLinesJson");
          final int _cursorIndexOfHasMessagingStyle = CursorUtil.getColumnIndexOrThrow(_cursor, "hasMessagingStyle");
          final int _cursorIndexOfMessageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "messageCount");
          final int _cursorIndexOfMessagesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "messagesJson");
          final int _cursorIndexOfHistoricMessageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "historicMessageCount");
          final int _cursorIndexOfHistoricMessagesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "historicMessagesJson");
          final int _cursorIndexOfHasImage = CursorUtil.getColumnIndexOrThrow(_cursor, "hasImage");
          final int _cursorIndexOfHasLargeIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "hasLargeIcon");
          final int _cursorIndexOfHasBigPicture = CursorUtil.getColumnIndexOrThrow(_cursor, "hasBigPicture");
          final int _cursorIndexOfHasImageMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "hasImageMessage");
          final int _cursorIndexOfActionsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "actionsJson");
          final int _cursorIndexOfActionCount = CursorUtil.getColumnIndexOrThrow(_cursor, "actionCount");
          final int _cursorIndexOfHasReplyAction = CursorUtil.getColumnIndexOrThrow(_cursor, "hasReplyAction");
          final int _cursorIndexOfRawExtrasJson = CursorUtil.getColumnIndexOrThrow(_cursor, "rawExtrasJson");
          // The list is presized from the row count. An empty table gives an empty list, not null.
          final List<NotificationLog> _result = new ArrayList<NotificationLog>(_cursor.getCount());
          // Rows are mapped in cursor order, which is the ascending order of the query.
          while (_cursor.moveToNext()) {
            final NotificationLog _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpPostTime;
            _tmpPostTime = _cursor.getLong(_cursorIndexOfPostTime);
            final long _tmpReceivedAt;
            _tmpReceivedAt = _cursor.getLong(_cursorIndexOfReceivedAt);
            final String _tmpSource;
            _tmpSource = _cursor.getString(_cursorIndexOfSource);
            final Long _tmpChatId;
            if (_cursor.isNull(_cursorIndexOfChatId)) {
              _tmpChatId = null;
            } else {
              _tmpChatId = _cursor.getLong(_cursorIndexOfChatId);
            }
            final String _tmpContentHash;
            _tmpContentHash = _cursor.getString(_cursorIndexOfContentHash);
            final String _tmpPackageName;
            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            final String _tmpNotificationKey;
            _tmpNotificationKey = _cursor.getString(_cursorIndexOfNotificationKey);
            final int _tmpNotificationId;
            _tmpNotificationId = _cursor.getInt(_cursorIndexOfNotificationId);
            final String _tmpTag;
            if (_cursor.isNull(_cursorIndexOfTag)) {
              _tmpTag = null;
            } else {
              _tmpTag = _cursor.getString(_cursorIndexOfTag);
            }
            final String _tmpGroupKey;
            if (_cursor.isNull(_cursorIndexOfGroupKey)) {
              _tmpGroupKey = null;
            } else {
              _tmpGroupKey = _cursor.getString(_cursorIndexOfGroupKey);
            }
            final boolean _tmpIsGroupSummary;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsGroupSummary);
            _tmpIsGroupSummary = _tmp != 0;
            final String _tmpCategory;
            if (_cursor.isNull(_cursorIndexOfCategory)) {
              _tmpCategory = null;
            } else {
              _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
            }
            final String _tmpChannelId;
            if (_cursor.isNull(_cursorIndexOfChannelId)) {
              _tmpChannelId = null;
            } else {
              _tmpChannelId = _cursor.getString(_cursorIndexOfChannelId);
            }
            final String _tmpShortcutId;
            if (_cursor.isNull(_cursorIndexOfShortcutId)) {
              _tmpShortcutId = null;
            } else {
              _tmpShortcutId = _cursor.getString(_cursorIndexOfShortcutId);
            }
            final String _tmpSortKey;
            if (_cursor.isNull(_cursorIndexOfSortKey)) {
              _tmpSortKey = null;
            } else {
              _tmpSortKey = _cursor.getString(_cursorIndexOfSortKey);
            }
            final int _tmpFlags;
            _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpText;
            if (_cursor.isNull(_cursorIndexOfText)) {
              _tmpText = null;
            } else {
              _tmpText = _cursor.getString(_cursorIndexOfText);
            }
            final String _tmpBigText;
            if (_cursor.isNull(_cursorIndexOfBigText)) {
              _tmpBigText = null;
            } else {
              _tmpBigText = _cursor.getString(_cursorIndexOfBigText);
            }
            final String _tmpSubText;
            if (_cursor.isNull(_cursorIndexOfSubText)) {
              _tmpSubText = null;
            } else {
              _tmpSubText = _cursor.getString(_cursorIndexOfSubText);
            }
            final String _tmpConversationTitle;
            if (_cursor.isNull(_cursorIndexOfConversationTitle)) {
              _tmpConversationTitle = null;
            } else {
              _tmpConversationTitle = _cursor.getString(_cursorIndexOfConversationTitle);
            }
            final Boolean _tmpIsGroupConversation;
            final Integer _tmp_1;
            if (_cursor.isNull(_cursorIndexOfIsGroupConversation)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getInt(_cursorIndexOfIsGroupConversation);
            }
            if (_tmp_1 == null) {
              _tmpIsGroupConversation = null;
            } else {
              _tmpIsGroupConversation = _tmp_1 != 0;
            }
            final String _tmpSelfDisplayName;
            if (_cursor.isNull(_cursorIndexOfSelfDisplayName)) {
              _tmpSelfDisplayName = null;
            } else {
              _tmpSelfDisplayName = _cursor.getString(_cursorIndexOfSelfDisplayName);
            }
            final String _tmpTextLinesJson;
            _tmpTextLinesJson = _cursor.getString(_cursorIndexOfTextLinesJson);
            final boolean _tmpHasMessagingStyle;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfHasMessagingStyle);
            _tmpHasMessagingStyle = _tmp_2 != 0;
            final int _tmpMessageCount;
            _tmpMessageCount = _cursor.getInt(_cursorIndexOfMessageCount);
            final String _tmpMessagesJson;
            _tmpMessagesJson = _cursor.getString(_cursorIndexOfMessagesJson);
            final int _tmpHistoricMessageCount;
            _tmpHistoricMessageCount = _cursor.getInt(_cursorIndexOfHistoricMessageCount);
            final String _tmpHistoricMessagesJson;
            _tmpHistoricMessagesJson = _cursor.getString(_cursorIndexOfHistoricMessagesJson);
            final boolean _tmpHasImage;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfHasImage);
            _tmpHasImage = _tmp_3 != 0;
            final boolean _tmpHasLargeIcon;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfHasLargeIcon);
            _tmpHasLargeIcon = _tmp_4 != 0;
            final boolean _tmpHasBigPicture;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfHasBigPicture);
            _tmpHasBigPicture = _tmp_5 != 0;
            final boolean _tmpHasImageMessage;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfHasImageMessage);
            _tmpHasImageMessage = _tmp_6 != 0;
            final String _tmpActionsJson;
            _tmpActionsJson = _cursor.getString(_cursorIndexOfActionsJson);
            final int _tmpActionCount;
            _tmpActionCount = _cursor.getInt(_cursorIndexOfActionCount);
            final boolean _tmpHasReplyAction;
            final int _tmp_7;
            _tmp_7 = _cursor.getInt(_cursorIndexOfHasReplyAction);
            _tmpHasReplyAction = _tmp_7 != 0;
            final String _tmpRawExtrasJson;
            _tmpRawExtrasJson = _cursor.getString(_cursorIndexOfRawExtrasJson);
            // The constructor call must use the same field order as the other two read paths.
            _item = new NotificationLog(_tmpId,_tmpPostTime,_tmpReceivedAt,_tmpSource,_tmpChatId,_tmpContentHash,_tmpPackageName,_tmpNotificationKey,_tmpNotificationId,_tmpTag,_tmpGroupKey,_tmpIsGroupSummary,_tmpCategory,_tmpChannelId,_tmpShortcutId,_tmpSortKey,_tmpFlags,_tmpTitle,_tmpText,_tmpBigText,_tmpSubText,_tmpConversationTitle,_tmpIsGroupConversation,_tmpSelfDisplayName,_tmpTextLinesJson,_tmpHasMessagingStyle,_tmpMessageCount,_tmpMessagesJson,_tmpHistoricMessageCount,_tmpHistoricMessagesJson,_tmpHasImage,_tmpHasLargeIcon,_tmpHasBigPicture,_tmpHasImageMessage,_tmpActionsJson,_tmpActionCount,_tmpHasReplyAction,_tmpRawExtrasJson);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed before the query object is released, because the cursor was
          // opened from it.
          _cursor.close();
          // This read runs only once, so the query object goes back to the pool as soon as the
          // call ends, unlike the Flow variants.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns a Flow of the table's row count. It re-counts after every change Room reports for
  // notification_log.
  @Override
  public Flow<Integer> observeCount() {
    final String _sql = "SELECT COUNT(*) FROM notification_log";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"notification_log"}, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // The cursor holds a single row with a single column, the count.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) without GROUP BY returns exactly one row. The else branch with 0 is only a
          // fallback if no row arrives.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            // Column 0 is the count, because the query selects nothing else.
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The shared count query is released only when this callable is finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Suspends and returns the contentHash of the most recently inserted row with the given
  // notificationKey. It returns null when there is none.
  @Override
  public Object lastHashForKey(final String key, final Continuation<? super String> $completion) {
    // "Most recent" here means the highest id, not the latest postTime. Say id 3 has hash A and
    // postTime 2000, and id 5 has hash B and postTime 1000: the result is B. LIMIT 1 keeps only
    // that row.
    final String _sql = "SELECT contentHash FROM notification_log WHERE notificationKey = ? ORDER BY id DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The key is bound as text to the single placeholder.
    _statement.bindString(_argIndex, key);
    // A cancellation signal is created for this read and passed to execute along with the query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<String>() {
      @Override
      @Nullable
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final String _result;
          if (_cursor.moveToFirst()) {
            // A NULL contentHash and a missing row both come back as null, so the caller cannot
            // tell these two cases apart.
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getString(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // This one-shot query releases its query object in the finally, right after closing the
          // cursor.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list, because every field in this class maps straight to a SQLite integer or
  // text value, with no type converter in between.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
