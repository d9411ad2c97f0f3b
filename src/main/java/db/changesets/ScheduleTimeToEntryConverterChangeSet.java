/*
 * Liquibase custom change that turns each schedule_time row of a maintenance window into a new
 * schedule_entry row and links it back through schedule_time.schedule_entry_id. For each joined
 * row it parses the stored start, end and repeat-until strings in the window's own time zone. It
 * splits start and end into a day start plus a millisecond offset within the day, and maps the old
 * repeat type to a new repeat type, weekday list or day of month. Rows with an unrecognised repeat
 * type are deleted after the loop instead of converted, and once conversion finishes the
 * mw.recalc-slots configuration flag is set to true.
 */
package db.changesets;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.DatabaseException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

public class ScheduleTimeToEntryConverterChangeSet implements CustomTaskChange {

    /**
     * Pattern of the stored start, end and repeat-until strings; it is applied with the zone of
     * each row's window, not the JVM default zone.
     */
    private static final String DATE_FORMAT ="yyyy-MM-dd HH:mm:ss";
    private static final String ENTRY_TYPE ="MAINTENANCE";
    /**
     * Repeat type used when a window spans more than its whole period, so it is always open; such
     * entries carry no end, until date, count or end offset.
     */
    private static final String ALL_TIME ="allTime";
    /**
     * Configuration key written as the string 'true' once every row has been converted.
     */
    private static final String UPDATE_KEY ="mw.recalc-slots";


    public ScheduleTimeToEntryConverterChangeSet() {
    }

    /**
     * Converts first and sets the flag only if conversion threw nothing; any failure, including a
     * date parse error, is wrapped in CustomChangeException so Liquibase reports the change set as
     * failed. The cast expects a JDBC-backed connection.
     */
    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            JdbcConnection databaseConnection = (JdbcConnection) database.getConnection();
            execute(databaseConnection);
            updateConfig(databaseConnection);
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    /**
     * Sets the flag to 'true', updating the first row with that key if one exists and inserting a
     * new row otherwise.
     */
    private void updateConfig(JdbcConnection con) throws DatabaseException, SQLException {
        try (Statement statement = con.createStatement();
             ResultSet resultSet = statement.executeQuery("select c.id from configurations c where c.key = '"+UPDATE_KEY+"'")) {
            if (resultSet.next()) {
                // The id is read into the SQL text before executeUpdate runs, which matters
                // because executing on the same Statement closes its open result set.
                statement.executeUpdate("update configurations set value = 'true' where id = " + resultSet.getObject(1));
            }
            else {
                statement.executeUpdate("insert into configurations (key, value) values ('"+UPDATE_KEY+"', 'true')");
            }
        }
    }

    /**
     * Reads every schedule_time row joined with its window and inserts one schedule_entry per
     * supported row, writing the new id back; unsupported rows are remembered by id and removed at
     * the end.
     */
    private void execute(JdbcConnection con) throws DatabaseException, SQLException, ParseException {
        try (Statement statement = con.createStatement();
             ResultSet resultSet = statement.executeQuery(
                "select st.start_date_time, st.end_date_time, st.all_day, st.repeate_type, st.repeate_count, st.repeate_untill, st.id, mw.time_zone" +
                        " from schedule_time st inner join maintenance_window mw on mw.id = st.maintenance_window_id"
        )) {

        // Prepare Entry Statement
        String sqlToInsert = "insert into schedule_entry (id,type,repeat_type,repeat_count,day_offset_start,day_offset_end,start_date,days_of_week,day_in_month,repeat_until,time_zone, end_date) "
                + "values (nextval('SCHEDULE_ENTRY_SEQ'),?,?,?,?,?,?,?,?,?,?,?)";

        String sqlToUpdateId = "update schedule_time set schedule_entry_id = ? where id = ?";
        // One formatter serves all rows; its zone is reset for each row before any parse, so each
        // row's strings are read in that row's window zone.
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
        List<Object> deleteUnsupported = new LinkedList<>();

        while (resultSet.next()) {
            // Date values
            int entryRepeatCount = 0;
            // These defaults describe a one-shot entry with no end, weekdays, day of month or
            // until date; the switch below overrides only what each repeat type needs.
            String entryRepeatType = "oneShot";
            Timestamp entryEnd = null;
            String entryDaysOfWeek = null;
            Short entryDayInMonth = null;
            Date entryUntil = null;

            String repeatUntilStr = resultSet.getString(6);
            String timezone = resultSet.getString(8);

            // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an unknown zone
            // name yields GMT-based times rather than an error.
            TimeZone tz = TimeZone.getTimeZone(timezone);
            df.setTimeZone(tz);

            if(repeatUntilStr != null && !repeatUntilStr.isEmpty()) {
                entryUntil = df.parse(repeatUntilStr);
                // Dates after year 2998 mean no end; otherwise only the day is kept
                if(entryUntil.getYear() > 1098){
                    entryUntil = null;
                } else {
                    // Otherwise the until date is truncated to midnight in the window's zone, so
                    // 17:45 becomes 00:00 of the same local day.
                    Calendar u = Calendar.getInstance(tz);
                    u.setTime(entryUntil);
                    setZeroCal(u);
                    entryUntil = u.getTime();
                }
            }

            Timestamp start0 = new Timestamp(df.parse(resultSet.getString(1)).getTime());
            Timestamp end0 = new Timestamp(df.parse(resultSet.getString(2)).getTime());


            // Only a positive Integer is taken as the count; null, zero, negative or any other
            // returned type leaves the count at 0.
            Object repeatCountObj = resultSet.getObject(5);
            if(repeatCountObj instanceof Integer) {
                int tmp = (int) repeatCountObj;
                if (tmp > 0) {
                    entryRepeatCount = tmp;
                }
            }

            // Split start into day start and time offset within the day
            DateTimeHolder dth = DateTimeHolder.convert(start0, tz);
            // For example, a start of 09:30 local time gives an offset of 34,200,000 ms and an
            // entryStart at that day's local midnight.
            int entryDayOffsetStart = dth.time;
            Timestamp entryStart = dth.date;

            // Check end date
            DateTimeHolder dth1 = DateTimeHolder.convert(end0, tz);
            // Only the end's offset within its own day is kept here; the end's day itself is
            // stored only for one-shot entries.
            int entryDayOffsetEnd = dth1.time;


            String repeatType = resultSet.getString(4);
            boolean isUnsupported = false;
            if (repeatType != null) {
                switch (repeatType){
                    case "":
                        // one shot
                        entryEnd = dth1.date;
                        break;
                    case  "daily":
                        // A window longer than one day (86,400,000 ms) covers every moment, so it
                        // becomes allTime; for example 22:00 to 23:00 the next day is 25 hours.
                        entryRepeatType =  (end0.getTime() - start0.getTime()>TimeUnit.DAYS.toMillis(1)) ? ALL_TIME : "daily";
                        break;
                    case "weekly":{
                        // Weekly-style types become allTime when the span exceeds seven days;
                        // otherwise the days of week come from the local days the window touches.
                        entryRepeatType = checkWeeklyRepeat(start0, end0);
                        if(!ALL_TIME.equals(entryRepeatType)) {
                            //check week type
                            Calendar s = Calendar.getInstance(tz);
                            s.setTimeInMillis(start0.getTime());
                            Calendar e = Calendar.getInstance(tz);
                            e.setTimeInMillis(end0.getTime());
                            // Both calendars are in the window's zone and are altered in place by
                            // convertDaysOfWeek; the HashSet it returns gives no fixed order for
                            // the joined names.
                            entryDaysOfWeek = convertDaysToString(convertDaysOfWeek(s, e));
                        }
                        break;
                    }
                    case "weekdays":{
                        entryRepeatType = checkWeeklyRepeat(start0, end0);
                        if(!ALL_TIME.equals(entryRepeatType)) {
                            entryDaysOfWeek = convertDaysToString(Arrays.asList((DayOfWeek.MONDAY), DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY
                                    , DayOfWeek.THURSDAY, DayOfWeek.FRIDAY));
                        }
                        break;
                    }
                    case "weekends":{
                        entryRepeatType = checkWeeklyRepeat(start0, end0);
                        if(!ALL_TIME.equals(entryRepeatType)) {
                            entryDaysOfWeek = convertDaysToString(Arrays.asList((DayOfWeek.SATURDAY), DayOfWeek.SUNDAY));
                        }
                        break;
                    }
                    case "monthly":{
                        entryRepeatType ="monthly";
                        Calendar s = Calendar.getInstance(tz);
                        s.setTimeInMillis(start0.getTime());
                        // Monthly keeps the start's local day of month, 1 to 31, and never becomes
                        // allTime, whatever the span.
                        entryDayInMonth = (short) s.get(Calendar.DAY_OF_MONTH);
                        break;
                    }
                    case "weekTT": {
                        entryRepeatType = checkWeeklyRepeat(start0, end0);
                        if(!ALL_TIME.equals(entryRepeatType)) {
                            entryDaysOfWeek = convertDaysToString(Arrays.asList(DayOfWeek.TUESDAY, DayOfWeek.THURSDAY));
                        }
                        break;
                    }
                    case "weekMWF": {
                        entryRepeatType = checkWeeklyRepeat(start0, end0);
                        if(!ALL_TIME.equals(entryRepeatType)) {
                            entryDaysOfWeek = convertDaysToString(Arrays.asList(DayOfWeek.MONDAY, DayOfWeek.WEDNESDAY, DayOfWeek.FRIDAY));
                        }
                        break;
                    }
                    default:{
                        // Any other non-null repeat type is not converted; the row id is queued
                        // for deletion and the row is skipped below.
                        deleteUnsupported.add(resultSet.getObject(7));
                        isUnsupported = true;
                    }
                }
            }
            if (isUnsupported) {
                continue;
            }


            // allTime entries drop the end-related values set above, keeping only type, start
            // date, start offset and time zone.
            if(ALL_TIME.equals(entryRepeatType)) {
                entryRepeatCount = 0;
                entryEnd = null;
                entryUntil = null;
                entryDayOffsetEnd = 0;
            }

            // Create Entry
            try (PreparedStatement createEntryStat = con.prepareStatement(sqlToInsert,Statement.RETURN_GENERATED_KEYS)) {
                createEntryStat.setString(1, ENTRY_TYPE);
                createEntryStat.setString(2, entryRepeatType);
                createEntryStat.setInt(3, entryRepeatCount);
                createEntryStat.setInt(4, entryDayOffsetStart);
                createEntryStat.setInt(5, entryDayOffsetEnd);
                createEntryStat.setTimestamp(6, entryStart);
                createEntryStat.setString(7, entryDaysOfWeek);
                if(entryDayInMonth == null) {
                    createEntryStat.setObject(8, null);
                } else {
                    createEntryStat.setShort(8, entryDayInMonth);
                }
                if(entryUntil == null) {
                    createEntryStat.setObject(9, null);
                } else {
                    createEntryStat.setTimestamp(9, new Timestamp(entryUntil.getTime()));
                }
                createEntryStat.setString(10, timezone);
                createEntryStat.setTimestamp(11, entryEnd);
                createEntryStat.executeUpdate();

                try (ResultSet generatedKeys = createEntryStat.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        // Update ScheduleTime entity with new ScheduleEntry Id
                        try (PreparedStatement updateIdStat = con.prepareStatement(sqlToUpdateId)){
                            updateIdStat.setLong(1,generatedKeys.getLong(1));
                            updateIdStat.setObject(2,resultSet.getObject(7));
                            updateIdStat.executeUpdate();
                        }
                    } else {
                        // A missing generated key aborts the whole change, since execute(Database)
                        // wraps this exception.
                        throw new SQLException("Creation of schedule entry failed, no ID obtained");
                    }
                }
            }
        }

        // Deletion runs after the loop because executing on this Statement closes the result set
        // being read; ids are joined as text, so ids 4 and 9 give "in (4,9)".
        if(!deleteUnsupported.isEmpty()) {
            statement.executeUpdate("delete from schedule_time st where st.id in ("
                    + deleteUnsupported.stream().map(Object::toString).collect(Collectors.joining(",")) +")");
        }
        }
    }

    /**
     * Joins enum names with semicolons, such as MONDAY;WEDNESDAY;FRIDAY, in the collection's
     * iteration order; an empty collection gives null.
     */
    private String convertDaysToString(Collection<DayOfWeek> daysOfWeek) {
        return daysOfWeek.isEmpty() ? null : daysOfWeek.stream().map(DayOfWeek::name).collect(Collectors.joining(";"));
    }

    /**
     * Returns allTime when end is more than seven days (604,800,000 ms) after start, otherwise
     * weekly; a span of exactly seven days stays weekly.
     */
    private String checkWeeklyRepeat(Date start0, Date end0) {
        return (end0.getTime() - start0.getTime()>TimeUnit.DAYS.toMillis(7)) ? ALL_TIME : "weekly";
    }

    /**
     * Collects the day of week of each local calendar day from start's day to end's day inclusive,
     * after both are truncated to midnight; Monday 22:00 to Wednesday 02:00 gives Monday, Tuesday
     * and Wednesday. Both calendars are mutated, and startDate ends past the end day.
     */
    private Set<DayOfWeek> convertDaysOfWeek(Calendar startDate, Calendar endDate) {
        final Set<DayOfWeek> daysOfWeek = new HashSet<>();
        setZeroCal(startDate);
        setZeroCal(endDate);
        final long endInMillis = endDate.getTimeInMillis();
        while (daysOfWeek.size() <= 7 && startDate.getTimeInMillis() <= endInMillis) {
            daysOfWeek.add(convertDayOfWeek(startDate.get(Calendar.DAY_OF_WEEK)));
            startDate.add(Calendar.DAY_OF_MONTH, 1);
        }
        return daysOfWeek;
    }

    /**
     * Truncates to local midnight in the calendar's own zone, changing the calendar in place.
     */
    private static void setZeroCal(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Maps Calendar day constants to DayOfWeek; Saturday is the only DAY_OF_WEEK value left for
     * the default branch.
     */
    private DayOfWeek convertDayOfWeek(int dayOfWeek) {
        switch (dayOfWeek) {
            case Calendar.SUNDAY: return DayOfWeek.SUNDAY;
            case Calendar.MONDAY: return DayOfWeek.MONDAY;
            case Calendar.TUESDAY: return DayOfWeek.TUESDAY;
            case Calendar.WEDNESDAY: return DayOfWeek.WEDNESDAY;
            case Calendar.THURSDAY: return DayOfWeek.THURSDAY;
            case Calendar.FRIDAY: return DayOfWeek.FRIDAY;
            default: return DayOfWeek.SATURDAY;
        }
    }

    /**
     * This and the remaining interface methods do no work: no message, no setup, no resources and
     * no validation errors.
     */
    @Override
    public String getConfirmationMessage() {
        return null;
    }

    @Override
    public void setUp() {

    }

    @Override
    public void setFileOpener(ResourceAccessor resourceAccessor) {

    }

    @Override
    public ValidationErrors validate(Database database) {
        return null;
    }

    /**
     * Pairs a moment's offset in milliseconds since local midnight with the moment minus that
     * offset; a null input gives an offset of 0 and a null date.
     */
    private static class DateTimeHolder {
        private int time;
        private Timestamp date;

        private static DateTimeHolder convert(Timestamp t, TimeZone tz) {
            if (null == t) {
                return new DateTimeHolder();
            }

            DateTimeHolder dth = new DateTimeHolder();
            Calendar calendar = Calendar.getInstance(tz);
            calendar.setTimeInMillis(t.getTime());

            // The offset is built from the local hour, minute, second and millisecond, so it lies
            // between 0 and 86,399,999 and fits an int.
            dth.time = (int) (calendar.get(Calendar.MILLISECOND)
                    + TimeUnit.SECONDS.toMillis(calendar.get(Calendar.SECOND))
                    + TimeUnit.MINUTES.toMillis(calendar.get(Calendar.MINUTE))
                    + TimeUnit.HOURS.toMillis(calendar.get(Calendar.HOUR_OF_DAY)));
            // Subtracting the offset keeps date plus time equal to t, as the schedulers add them
            // back; on a day the clocks change, date is an hour off that day's midnight.
            dth.date = new Timestamp(t.getTime() - dth.time);

            return dth;
        }
    }
}
