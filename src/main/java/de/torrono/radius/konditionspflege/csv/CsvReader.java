/*
 * Reads CSV text into CsvEntity beans using a schema and reader built once from that class and
 * shared by all calls.
 */
package de.torrono.radius.konditionspflege.csv;

import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to read data from a string containing CSV-data
 */
public class CsvReader {

    private static final CsvMapper CSV_MAPPER = new CsvMapper();
    /**
     * withHeader makes the reader treat the first line as a header row rather than as data.
     */
    private static final CsvSchema CSV_SCHEMA = CSV_MAPPER.typedSchemaFor(CsvEntity.class).withHeader();
    private static final ObjectReader CSV_READER = CSV_MAPPER.readerFor(CsvEntity.class).with(CSV_SCHEMA);

    /**
     * Jackson ObjectReader instances are immutable, so the shared reader can be handed out and
     * used concurrently.
     */
    public static ObjectReader getReader() {
        return CSV_READER;
    }

    public static List<CsvEntity> readAllFromString(String csv) throws IOException {
        List<CsvEntity> list = new ArrayList<>();
        // Reads every row into memory before returning, so the whole file is held at once.
        CSV_READER.<CsvEntity>readValues(csv).forEachRemaining(list::add);
        return list;
    }

    private CsvReader() {/* not used */}
}
