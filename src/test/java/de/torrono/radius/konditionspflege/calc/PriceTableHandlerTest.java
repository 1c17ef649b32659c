/*
 * Checks how CSV imports become PS_KOND_PREIS rows and how CSV failures are recorded. A second
 * import adds a row for each article whose values changed, for each article that is missing from
 * the file (as a DELETED row), and for each article that is back or new. Articles with unchanged
 * values get no new row. A missing file or a file with only the header ends the run with an error
 * entry in PS_KOND_EXEC_HISTORIE and no price rows.
 */
package de.torrono.radius.konditionspflege.calc;

import static de.torrono.radius.konditionspflege.ExampleRun.JDBC;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import de.torrono.radius.konditionspflege.ExampleRun;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PriceTableHandlerTest {

    /**
     * This is the column order the CSV files here use. A file with only this line has no data
     * rows.
     */
    private static final String HEADER = "MATNR,GTIN,KB,RABATT,PRVERW,NETWR,ZPRVERW,ZUS_KON,ZSKONTO,ZENTWBON,ZNETNET\n";

    @TempDir
    Path dir;

    @BeforeEach
    void loadExample() {
        // Runs before each test so both tests start from the example tables. The row count at the
        // end of the second test depends on this.
        ExampleRun.loadExample();
    }

    @Test
    void secondCsvAddsRowsForChangedMissingNewAndReactivatedArticles() throws Exception {
        // Dated one day back, this DELETED row is older than the rows of both runs. It makes 1004
        // count as removed before its line shows up again.
        JDBC.update("""
                INSERT INTO PS_KOND_PREIS (CREATED_DATE, CREATED_BY, DELETED, MATNR, GTIN, KB, RABATT, PRVERW, NETWR, ZPRVERW, ZUS_KON, ZSKONTO, ZENTWBON, ZNETNET)
                VALUES (DATEADD(-1 DAY TO CURRENT_TIMESTAMP), 'TEST', 1, '1004', '4001234000042', 10, 0, 0, 10, 0, 0, 0, 0, 10)""");
        // The first run imports the configured example CSV, which sets the baseline the second
        // file is compared with.
        ExampleRun.run(dir);
        // 1001 unchanged, 1002 changed, 1003 missing, 1004 back (newest row DELETED), 1005 new
        Path csv = Files.writeString(dir.resolve("preise.csv"), HEADER + """
                1001,4001234000011,100.00,-10.00,2.50,90.00,1.00,-3.00,-2.00,-1.00,85.00
                1002,4001234000028,42.00,-4.40,1.20,37.60,0.50,-1.00,-0.80,-0.40,35.00
                1004,4001234000042,12.00,0.00,0.00,12.00,0.00,0.00,0.00,0.00,12.00
                1005,4001234000059,5.00,0.00,0.00,5.00,0.00,0.00,0.00,0.00,5.00
                """);

        ExampleRun.run(dir, "--price-csv-location=" + csv);

        // Only rows with the newest CREATED_DATE are read, which expects all rows of one import to
        // share one timestamp. 1001 gets no row because its values match the earlier import. 1003
        // gets a DELETED row that keeps its previous KB of 25.
        assertThat(JDBC.queryForList("SELECT * FROM PS_KOND_PREIS WHERE CREATED_DATE = (SELECT MAX(CREATED_DATE) FROM PS_KOND_PREIS) ORDER BY MATNR"))
                .extracting("MATNR", "DELETED", "KB")
                .containsExactly(tuple("1002", 0, 42.0), tuple("1003", 1, 25.0), tuple("1004", 0, 12.0), tuple("1005", 0, 5.0));
    }

    @Test
    void csvErrorsAreRecordedInTheHistory() throws Exception {
        // The named file does not exist. The job id abc is not a number, and the run is recorded
        // with JOB_NR 0.
        ExampleRun.run(dir, "--price-csv-location=" + dir.resolve("fehlt.csv"), "--job.id=abc");

        assertThat(ExampleRun.lastExecution()).containsEntry("JOB_NR", 0).containsEntry("FEHLER", 1)
                .containsEntry("TEXT", "CSV-Datei existiert nicht");

        // A file with only the header line counts as empty, and the run is recorded as failed.
        ExampleRun.run(dir, "--price-csv-location=" + Files.writeString(dir.resolve("leer.csv"), HEADER));

        assertThat(ExampleRun.lastExecution()).containsEntry("FEHLER", 1).containsEntry("TEXT", "CSV-Datei ist leer oder beschädigt");
        // Neither failing run wrote a price row, and the table was emptied beforehand.
        assertThat(JDBC.queryForObject("SELECT COUNT(*) FROM PS_KOND_PREIS", Integer.class)).isZero();
    }
}
