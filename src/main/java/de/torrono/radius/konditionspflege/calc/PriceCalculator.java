/*
 * Recalculates the KALKEK and KALKEK2 prices of articles from the active condition matrix and
 * writes them back. run first loads the conditions into conditionMap, which every later lookup
 * reads, so that order must hold. It then fetches the current prices and, for each price and each
 * PriceType, picks the best matching condition and sums the price components that condition
 * selects. The results collect as ArticleTableUpdate objects. writeToDb then, per price type,
 * writes all article numbers to a file and batch-updates only the changed rows.
 */
package de.torrono.radius.konditionspflege.calc;

import de.torrono.radius.konditionspflege.db.condition.ConditionEntity;
import de.torrono.radius.konditionspflege.db.condition.ConditionRepository;
import de.torrono.radius.konditionspflege.db.price.PriceEntity;
import de.torrono.radius.konditionspflege.db.price.PriceRepository;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;

public class PriceCalculator implements Runnable {
	private static final Logger log = LoggerFactory.getLogger(PriceCalculator.class);
	
	private final PriceRepository priceRepository;
	private final ConditionRepository conditionRepository;
	/**
	 * One condition per key; filled by buildConditionMap and read by getHighestPriorityCondition.
	 */
	private final Map<ConditionKey, ConditionEntity> conditionMap = new HashMap<>();
	private final DataSource dataSource;
	/**
	 * Base path; writeFile appends "-" and the price type to build each output file name.
	 */
	private final String kekFilePath;
	

	@Override
	public void run() {
		this.buildConditionMap();
		var priceList = this.selectCurrentPrices();
		log.info("Start calculating prices");

		var updateList = new ArrayList<ArticleTableUpdate>(priceList.size());
		int percentage = 0;
		for (int i = 0; i < priceList.size(); i++) {
			processEntity(priceList.get(i), updateList);

			// Progress is logged only when the rounded value changes; with 200 prices, i = 1 gives
			// 0.5, rounded to 1, so "1%" is logged once.
			int newPercentage = (int) Math.round(i * 100d / priceList.size());
			if (percentage != newPercentage) {
				percentage = newPercentage;
				log.info("Calculating: {}%", percentage);
			}
		}
		long changedCount = updateList.stream().filter(ArticleTableUpdate::isChanged).count();
		log.info("Finish calculating. {} prices calculated. {} prices changed", updateList.size(), changedCount);
		this.writeToDb(updateList);
	}
	
	private void processEntity(PriceEntity entity, List<ArticleTableUpdate> updateList) {
		for (var priceType : PriceType.values()) {
			this.getHighestPriorityCondition(priceType.toString(), entity).ifPresent(c -> {
				// The return leaves only this lambda: no update is added for this price type, but
				// the loop still checks the other types.
				if (c.isNoCalculation()) {
					log.debug("Skip {}", entity.getMatnr());
					return;
				}

				// calculation of price and rabatt
				var calculatedPrice = calculatePrice(entity, c);
				var rabattProzentAufKB = calculateRabattProzentAufKB(entity);
				var currentPrice = switch (priceType) {
					case KEK -> entity.getKalkek();
					case KEK2 -> entity.getKalkek2();
					// Only KEK and KEK2 are handled; any other PriceType value throws and aborts
					// the whole calculation.
					default -> throw new IllegalArgumentException("Unexpected value: " + priceType);
				};

				// add data to update list
				var articleTableUpdate = new ArticleTableUpdate(calculatedPrice, priceType, entity.getMatnr(),
						rabattProzentAufKB, calculatedPrice != currentPrice);
				updateList.add(articleTableUpdate);
			});
		}
	}
	
	private double calculateRabattProzentAufKB(PriceEntity entity) {
		// A KB that formats to "0.00" returns 0 rather than dividing by a value near zero.
		if (Objects.isNull(entity) || "0.00".equals(String.format(Locale.ENGLISH, "%.2f", entity.getKb())))
			return 0.0;

		// Example: rabatt -5 and KB 40 give 5 * 100 / 40 = 12.5, formatted "12.50" and parsed back
		// to 12.5. The English locale keeps '.' as decimal separator so Double.valueOf can parse
		// it.
		double result = Math.abs(entity.getRabatt()) * 100 / entity.getKb();
		return Double.valueOf(String.format(Locale.ENGLISH, "%.2f", result));
	}

	private void writeToDb(List<ArticleTableUpdate> list) {
		log.info("Start writing new prices to Table \"ARTIKEL\"");

		int updatedRows = 0;

		// Create jdbcTemplate
		NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);

		// Update KEK Preise

		// Get Data for update of KEK Prices
		List<ArticleTableUpdate> kekList = list.stream()
				.filter(e -> e.getPreisArt().equals(PriceType.KEK))
				.toList();
		// The file is written before filtering, so it lists every calculated KEK article, changed
		// or not.
		this.writeFile(kekList, PriceType.KEK);
		kekList = kekList.stream()
				.filter(ArticleTableUpdate::isChanged)
				.toList();
		
		// Write data to database
		SqlParameterSource[] batch = SqlParameterSourceUtils.createBatch(kekList);
		int[] updateCounts = namedParameterJdbcTemplate.batchUpdate(
				"UPDATE ARTIKEL SET KALKEK = :preis, RABATT_AUF_KB = :rabattProzentAufKB, AENDBED = 'KONDITIONSPFLEGE', AENDDATUM = CURRENT_TIMESTAMP WHERE ARTIKELNR = :artikelnr",
				batch);
		// Adds one entry per statement in the batch, that is one per changed article.
		updatedRows += updateCounts.length;

		// Update KEK2 Preise
		
		// Get Data for update of KEK2 Prices
		List<ArticleTableUpdate> kek2List = list.stream()
				.filter(e -> e.getPreisArt().equals(PriceType.KEK2))
				.toList();
		this.writeFile(kek2List, PriceType.KEK2);
		kek2List = kek2List.stream()
				.filter(ArticleTableUpdate::isChanged)
				.toList();

		// Write data to database
		batch = SqlParameterSourceUtils.createBatch(kek2List);
		// RABATT_AUF_KB is set here too; it depends only on the price entity, so an article with
		// both types changed gets the same value twice.
		updateCounts = namedParameterJdbcTemplate.batchUpdate(
				"UPDATE ARTIKEL SET KALKEK2 = :preis, RABATT_AUF_KB = :rabattProzentAufKB, AENDBED = 'KONDITIONSPFLEGE', AENDDATUM = CURRENT_TIMESTAMP WHERE ARTIKELNR = :artikelnr",
				batch);
		updatedRows += updateCounts.length;

		log.info("{} Rows of table \"ARTIKEL\" updated", updatedRows);
	}
	
	private void writeFile(List<ArticleTableUpdate> updateList, PriceType priceType) {
		String filePath =  kekFilePath + "-" + priceType.toString();
		log.info("Start writing data to '%s'".formatted(filePath));
		// CREATE with TRUNCATE_EXISTING replaces any earlier file of the same name. An IOException
		// is only logged, so the database update still runs.
		try (OutputStream out = Files.newOutputStream(Paths.get(filePath),
				StandardOpenOption.CREATE,
				StandardOpenOption.TRUNCATE_EXISTING,
				StandardOpenOption.WRITE);
				PrintWriter pw = new PrintWriter(out)) {
			
			updateList.stream()
				.map(ArticleTableUpdate::getArtikelnr)
				.forEach(pw::println);
			
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
		log.info("Finished writing data to '%s'".formatted(filePath));
	}

	/**
	 * Starts from KB and adds each component the condition flags. Example: KB 100, rabatt -10,
	 * prverw -5, with only the rabatt flag set, gives 90.
	 */
	private double calculatePrice(PriceEntity pe, ConditionEntity cd) {
		var price = pe.getKb();
		if (cd.isRabatt()) {
			price += pe.getRabatt();
		}
		if (cd.isPrverw()) {
			price += pe.getPrverw();
		}
		if (cd.isZprverw()) {
			price += pe.getZprverw();
		}
		if (cd.isZusKon()) {
			price += pe.getZusKon();
		}
		if (cd.isZskonto()) {
			price += pe.getZskonto();
		}
		if (cd.isZentwbon()) {
			price += pe.getZentwbon();
		}

		return price;
	}

	/**
	 * Collects up to four candidates, from an exact match to the full wildcard. sort(null) uses
	 * ConditionEntity's natural order, so the compareTo rules decide priority, not the lookup
	 * order.
	 */
	private Optional<ConditionEntity> getHighestPriorityCondition(String preis, PriceEntity priceEntity) {
		final List<ConditionEntity> conditions = new ArrayList<>();

		// query by all parameter
		Optional.ofNullable(
				conditionMap.get(new ConditionKey(preis, priceEntity.getHersteller(), priceEntity.getSortiment())))
				.ifPresent(conditions::add);
		// query by preis, hersteller and sortiment=*
		Optional.ofNullable(conditionMap.get(new ConditionKey(preis, priceEntity.getHersteller(), "*")))
				.ifPresent(conditions::add);
		// query by preis, hersteller=* und sortiment
		Optional.ofNullable(conditionMap.get(new ConditionKey(preis, "*", priceEntity.getSortiment())))
				.ifPresent(conditions::add);
		// query by preis only
		Optional.ofNullable(conditionMap.get(new ConditionKey(preis, "*", "*"))).ifPresent(conditions::add);
		// return Optional or highest priority entry
		if (conditions.isEmpty())
			return Optional.empty();
		conditions.sort(null);
		return Optional.of(conditions.get(0));
	}
	
	private void buildConditionMap() {
		log.info("Retrieving active conditions from table \"PS_KOND_MATRIX\"");
		var conditionEntities = conditionRepository.selectCurrentConditions();
		// Cleared so a second run does not keep conditions from an earlier one.
		conditionMap.clear();
		int percentage = 0;
		for (int i = 0; i < conditionEntities.size(); i++) {
			var entity = conditionEntities.get(i);
			// A duplicate key replaces the earlier entry, so the count logged afterwards can be
			// lower than the rows read.
			conditionMap.put(ConditionKey.from(entity), entity);

			int newPercentage = (int) Math.round(i * 100d / conditionEntities.size());
			if (percentage != newPercentage) {
				percentage = newPercentage;
				log.info("Retrieving: {}%", percentage);
			}
		}
		log.info("{} active conditions retrieved from table \"PS_KOND_MATRIX\"", conditionMap.size());
	}
	

	private List<PriceEntity> selectCurrentPrices() {
		log.info("Retrieving active prices from table \"PS_KOND_PREIS\"");
		var priceList = priceRepository.selectCurrentPrices();
		log.info("{} active prices retrieved from table \"PS_KOND_PREIS\"", priceList.size());
		return priceList;
	}

	public PriceCalculator(final PriceRepository priceRepository, final ConditionRepository conditionRepository, final DataSource dataSource, final String kekFilePath) {
		this.priceRepository = priceRepository;
		this.conditionRepository = conditionRepository;
		this.dataSource = dataSource;
		this.kekFilePath = kekFilePath;
	}
}
