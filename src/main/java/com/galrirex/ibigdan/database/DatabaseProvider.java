package com.galrirex.ibigdan.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 *<p>
 * Предоставляет интерфейс для доступа к базе данных, реализованный с помощью класса ContentProvider.
 * Взаимодействие с поставщиком лучше всего производить с помощью его сущности {@link Uri}, это позволяет проще обрабатывать данные.
 *</p>
 */
public class DatabaseProvider extends ContentProvider {

    /**
     * Команды для {@link UriMatcher}, идентифицирующие таблицу, для которой она запрошена.
     */
    private static final int URI_TABLE_ENTRIES = 0;
    private static final int URI_TABLE_COMMENTS = 2;
    private static final int URI_TABLE_IMG_CACHE = 3;

    public static final String TABLE_IMG_CACHE = "image_cache";
    public static final String TABLE_COMMENTS = "comments";
    private static final String TABLE_ENTRIES = "entries";

    private static final String KEY_ID = "ditemid";

    private static final String DATABASE_NAME = "cacheManager";

    /**
     * Строка, которая идентифицирует поставщика.
     * Используется при запросе {@code ContentResolver} для доступа к данным через поставщика.
     * Если не уникальна, то могут возникать конфликты.
     */
    public static final String AUTHORITY = "com.galrirex.ibigdan.database.DatabaseProvider";

    /**
     * Используется для автоматического разбора наборов данных, запрошенных через {@link Uri}.
     */
    private static final UriMatcher uriMatcher;

    // Инициализация при загрузки класса
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH); // Создание корневого узла, который соответствует содержимому URI
        uriMatcher.addURI(AUTHORITY,TABLE_ENTRIES,URI_TABLE_ENTRIES); // Добавление URI, которое будет обрабатываться
        uriMatcher.addURI(AUTHORITY,TABLE_COMMENTS,URI_TABLE_COMMENTS);
        uriMatcher.addURI(AUTHORITY,TABLE_IMG_CACHE,URI_TABLE_IMG_CACHE);
    }

    private SQLiteDatabase database;
    private DatabaseHandler databaseHandler;

    @Override
    public boolean onCreate() {
        databaseHandler = new DatabaseHandler(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Выбираем таблицу по Uri и возвращаем курсор с результатами запроса
        Cursor result;
        switch (uriMatcher.match(uri)) {
            case URI_TABLE_ENTRIES:
                result = simpleQuery(TABLE_ENTRIES,projection,selection,selectionArgs,sortOrder);
                break;
            case URI_TABLE_COMMENTS:
                result = simpleQuery(TABLE_COMMENTS,projection,selection,selectionArgs,sortOrder);
                break;
            case URI_TABLE_IMG_CACHE:
                result = simpleQuery(TABLE_IMG_CACHE,projection,selection,selectionArgs,sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }
        return result;
    }

    private Cursor simpleQuery(String tableName, String[] projection, String selection, String[] selectionArgs, String sortOrder){
        Cursor result;
        Uri resultUri;
        // Создаем Uri таблицы
        resultUri = Uri.parse("content://" + AUTHORITY + "/" + tableName);

        database = databaseHandler.getWritableDatabase();
        result = database.query(tableName,projection,selection,selectionArgs,null,null,sortOrder);
        result.setNotificationUri(getContext().getContentResolver(),resultUri); // курсор будет следить за изменениями по этому Uri
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String tableName;
        Uri result;
        Uri resultUri;
        switch (uriMatcher.match(uri)) {
            case URI_TABLE_ENTRIES:
                tableName = TABLE_ENTRIES;
                break;
            case URI_TABLE_COMMENTS:
                tableName = TABLE_COMMENTS;
                break;
            case URI_TABLE_IMG_CACHE:
                tableName = TABLE_IMG_CACHE;
                break;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }

        // Создаем Uri таблицы
        resultUri = Uri.parse("content://" + AUTHORITY + "/" + tableName);

        database = databaseHandler.getWritableDatabase(); // получаем базу для записи

        if(values.get("local")!=null)
            if((Integer)values.get("local")==3)
                values.put("local",0); // значение local 3 сохраняется как 0

        Integer id;
        long resultID = 0;
        if((id = (Integer) values.get(KEY_ID)) != null)
            resultID = database.update(tableName,values,KEY_ID+" = ?",new String[]{String.valueOf(id)}) == 0 ? 0 : id;
        // если ни одна запись не обновлена
        if(resultID == 0)
            resultID = database.replace(tableName,null,values); // производится вставка новой записи и если такая уже есть она перезаписывается

        result = ContentUris.withAppendedId(resultUri,resultID); // вставляем идентификатор записи к результату

        //Уведомляет наблюдателя об изменении набора данных.
        getContext().getContentResolver().notifyChange(result,null);
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String tableName;
        int result;
        switch (uriMatcher.match(uri)) {
            case URI_TABLE_ENTRIES:
                tableName = TABLE_ENTRIES;
                break;
            case URI_TABLE_COMMENTS:
                tableName = TABLE_COMMENTS;
                break;
            case URI_TABLE_IMG_CACHE:
                tableName = TABLE_IMG_CACHE;
                break;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }
        database = databaseHandler.getWritableDatabase();
        result = database.delete(tableName,selection,selectionArgs);

        //Уведомляет наблюдателя об изменении набора данных.
        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String tableName;
        int result;
        switch (uriMatcher.match(uri)){
            case URI_TABLE_ENTRIES:
                tableName = TABLE_ENTRIES;
                break;
            case URI_TABLE_COMMENTS:
                tableName = TABLE_COMMENTS;
                break;
            case URI_TABLE_IMG_CACHE:
                tableName = TABLE_IMG_CACHE;
                break;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }
        database = databaseHandler.getWritableDatabase();
        result = database.update(tableName,values,selection,selectionArgs);

        //Уведомляет наблюдателя об изменении набора данных.
        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    @Override
    public String getType(Uri uri) {
        String tableName;
        switch (uriMatcher.match(uri)){
            case URI_TABLE_ENTRIES:
                tableName = TABLE_ENTRIES;
                break;
            case URI_TABLE_COMMENTS:
                tableName = TABLE_COMMENTS;
                break;
            case URI_TABLE_IMG_CACHE:
                tableName = TABLE_IMG_CACHE;
                break;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + tableName;
    }
}
