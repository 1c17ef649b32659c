/*
 * Brings the price table in line with a CSV price list: it loads the latest stored row per
 * material number, gets the CSV text from the downloader or from a local file, and turns the
 * differences into new rows. CSV rows that are new, reactivated or changed are copied as active
 * rows. Stored materials absent from the CSV get a copy marked deleted. All copies share one
 * timestamp and are saved in batches. The map built in run is shared state: the CSV pass removes
 * every key it sees, so the deletion pass must run after it to see only the leftovers.
 */
package de.torrono.radius.konditionspflege.calc;

import com.google.common.collect.Lists;

import de.torrono.radius.konditionspflege.csv.CsvDownloader;
import de.torrono.radius.konditionspflege.csv.CsvReader;
import de.torrono.radius.konditionspflege.db.ps_kond_preis.PsKondPreisEntity;
import de.torrono.radius.konditionspflege.db.ps_kond_preis.PsKondPreisRepository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for the price-table
 */
public class PriceTableHandler implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(PriceTableHandler.class);

    private final PsKondPreisRepository tableRepository;
    private final String csvFileLocation;
    private final boolean ftpEnabled;
    private final CsvDownloader csvDownloader;

    @Override
    public void run() {
        // Keyed by material number, so if the query returned two rows for one number, the later
        // one overwrites the earlier. The capacity only presizes the table.
        Map<String, PsKondPreisEntity> map = new HashMap<>(50_000);
        log.info("Retrieving data from Table \"PS_KOND_PREIS\"");
        tableRepository.selectAllPricesWithLatestCreatedDate().forEach(entity -> map.put(entity.getMatnr(), entity));
        log.info("{} row(s) retrieved from Table \"PS_KOND_PREIS\"", map.size());
        // Taken once after the read, so every row written in this run carries the same created
        // date.
        LocalDateTime dataCollectedTimestamp = LocalDateTime.now();

        // A null or blank location means no local file: the download is not cached and there is no
        // file fallback.
        Path csvPath = (Objects.nonNull(csvFileLocation) && !csvFileLocation.isBlank()
            ? Paths.get(csvFileLocation)
            : null);

        String csvContent = null;

        // On success the download sets csvContent, so the file branch below is skipped even when a
        // path is configured.
        if(ftpEnabled) {
            log.info("Download file from FTP-Server enabled");
            try {
                byte[] data = csvDownloader.execute();
                if(Objects.nonNull(csvPath))
                    saveDataToCsvFile(csvPath, data);
                csvContent = new String(data);
            }
            catch (IOException e) {
                log.error("Download file from FTP-Server failed", e);
                // Any download I/O error aborts the run; it does not fall back to a local file.
                throw new RuntimeException("CSV-Download fehlgeschlagen");
            }
        }

        // Reached only when the download is disabled. A path pointing to a missing file ends the
        // run, while no path at all leads to the warning at the end.
        if(Objects.isNull(csvContent) && Objects.nonNull(csvPath)) {
            if(!Files.exists(csvPath)) {
                log.error("\"{}\" was not found", csvPath);
                throw new RuntimeException("CSV-Datei existiert nicht");
            }
            log.info("Retrieving data from CSV-File[{}] started", csvPath);
            try {
                csvContent = Files.readString(csvPath);
            }
            catch (IOException e) {
                log.error("CSV-File[%s] cannot be read".formatted(csvPath), e);
                throw new RuntimeException("CSV-Datei konnte nicht gelesen werden");
            }
        }

        List<PsKondPreisEntity> entitiesToSave = new ArrayList<>(map.size());

        if(Objects.nonNull(csvContent)) {
            List<PsKondPreisEntity> csvEntities = getCsvEntitiesFromCsv(csvContent);
            // Parsing returns an empty list both for blank text and for unreadable CSV. Stopping
            // here matters, because an empty list would leave every stored material in the map and
            // mark all of them deleted.
            if(csvEntities.isEmpty()) {
                throw new RuntimeException("CSV-Datei ist leer oder beschädigt");
            }
            // Order matters: this call empties the map of CSV materials before the next call reads
            // it.
            entitiesToSave.addAll(createListWithNewEntitiesFromCsv(csvEntities, map, dataCollectedTimestamp));
            entitiesToSave.addAll(createListWithEntitiesMissingInCsv(map, dataCollectedTimestamp));

            saveEntities(entitiesToSave);
        }
        else
            log.warn("CSV content is empty. The process continues");
    }

    private void saveDataToCsvFile(Path path, byte[] data) {
        try {
            Files.write(path, data, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        }
        catch (IOException e) {
            log.error("Writing data to " + path.toString() + " failed", e);
            throw new RuntimeException("CSV-Datei konnte nicht geschrieben werden");
        }
    }

    /**
     * Logs problems and returns an empty list instead of throwing, so run decides how to fail.
     */
    private List<PsKondPreisEntity> getCsvEntitiesFromCsv(String csvContent) {
        if (Objects.nonNull(csvContent) && !csvContent.isBlank()) {
            try {
                log.info("Start converting row(s) to entities");
                List<PsKondPreisEntity> csvEntities = CsvReader.readAllFromString(csvContent).stream()
                        .map(PsKondPreisEntity::createFrom)
                        .toList();
                log.info("{} row(s) converted to entities", csvEntities.size());
                return csvEntities;
            }
            catch (IOException e) {
                log.error("CSV-File does not meet expectations", e);
            }
        }
        else
            log.error("CSV-File is empty");
        return Collections.emptyList();
    }

    private List<PsKondPreisEntity> createListWithNewEntitiesFromCsv(List<PsKondPreisEntity> entities,
                                                                     Map<String, PsKondPreisEntity> map,
                                                                     LocalDateTime dataCollectedTimestamp) {

        log.info("Start collecting new, reactivated or changed entities");

        List<PsKondPreisEntity> entitiesToSave = new ArrayList<>(entities.size());

        int percentage = 0;
        for(int i = 0; i < entities.size(); i++) {
            PsKondPreisEntity entity = entities.get(i);

            // A material that occurs twice in the CSV is looked up as new on its second
            // occurrence, because the first occurrence already removed it from the map.
            PsKondPreisEntity latestEntity = map.get(entity.getMatnr());
            boolean isNew = Objects.isNull(latestEntity);
            boolean isReactivated = Objects.nonNull(latestEntity) && latestEntity.isDeleted();
            // Deleted rows that reappear count as reactivated whatever their values. Active rows
            // count only when equals reports a difference, so unchanged rows are not written.
            boolean isChanged = Objects.nonNull(latestEntity) && !latestEntity.isDeleted() && !latestEntity.equals(entity);

            if(isNew || isReactivated || isChanged) {
                // The copy is built from the CSV values with the id cleared, the deleted flag
                // reset and the run's creator tag and timestamp.
                PsKondPreisEntity newEntity = entity.toBuilder()
                        .id(null)
                        .deleted(false)
                        .createdBy("KONDITIONSPFLEGE")
                        .createdDate(dataCollectedTimestamp)
                        .build();

                entitiesToSave.add(newEntity);
            }

            // Removes the key for every CSV row, including unchanged ones, so afterwards the map
            // holds only materials absent from the CSV.
            map.remove(entity.getMatnr());

            // Progress uses the zero-based index. With 200 rows, i = 1 gives round(0.5) = 1 and
            // logs "1%", while i = 0 gives 0 and logs nothing.
            int newPercentage = (int) Math.round((i * 100D) / entities.size());
            if(percentage != newPercentage) {
                percentage = newPercentage;
                log.info("Processing: {}%", percentage);
            }
        }

        log.info("{} entities collected", entitiesToSave.size());

        return entitiesToSave;
    }

    /**
     * Each remaining entry becomes a deleted copy with the same creator tag and timestamp. Latest
     * rows that are already deleted are copied again with deleted set to true.
     */
    private List<PsKondPreisEntity> createListWithEntitiesMissingInCsv(Map<String, PsKondPreisEntity> map, LocalDateTime dataCollectedTimestamp) {
        log.info("Start collecting entities which will be deleted");

        List<PsKondPreisEntity> entitiesToSave = new ArrayList<>(map.size());

        // Copies the map values into a list so they can be read by index for the progress count.
        List<PsKondPreisEntity> entitiesMissingInCsv = new ArrayList<>(map.size());
        entitiesMissingInCsv.addAll(map.values());

        int percentage = 0;
        for(int i = 0; i < entitiesMissingInCsv.size(); i++) {

            PsKondPreisEntity newEntity = entitiesMissingInCsv.get(i).toBuilder()
                    .id(null)
                    .deleted(true)
                    .createdBy("KONDITIONSPFLEGE")
                    .createdDate(dataCollectedTimestamp)
                    .build();

            entitiesToSave.add(newEntity);

            int newPercentage = (int) Math.round((i * 100D) / entitiesMissingInCsv.size());
            if(percentage != newPercentage) {
                percentage = newPercentage;
                log.info("Processing: {}%", percentage);
            }
        }

        log.info("{} entities collected", entitiesToSave.size());

        return entitiesToSave;
    }
    private void saveEntities(List<PsKondPreisEntity> entities) {
        if (Objects.nonNull(entities) && !entities.isEmpty()) {
            log.info("Start inserting data");
            // Guava returns consecutive views of up to 1000 elements each. For 2500 rows that
            // gives 1000, 1000 and 500, logging 40%, 80% and 100%.
            List<List<PsKondPreisEntity>> partitionedList = Lists.partition(entities, 1_000);
            int percentage = 0;
            int savedEntities = 0;
            for (List<PsKondPreisEntity> list : partitionedList) {
                // Counts what saveAll returns, not the size of the batch that was sent.
                savedEntities += tableRepository.saveAll(list).size();
                int newPercentage = (int) Math.round((savedEntities * 100D) / entities.size());
                if (percentage != newPercentage) {
                    percentage = newPercentage;
                    log.info("Processing: {}%", percentage);
                }
            }
            log.info("{} Row(s) inserted", savedEntities);
        }
        else
            log.info("Nothing to insert");
    }

    /**
     * Constructor
     */
    public PriceTableHandler(final PsKondPreisRepository tableRepository, final String csvFileLocation, final boolean ftpEnabled, final CsvDownloader csvDownloader) {
        this.tableRepository = tableRepository;
        this.csvFileLocation = csvFileLocation;
        this.ftpEnabled = ftpEnabled;
        this.csvDownloader = csvDownloader;
    }
}
