/*
 * Runs the whole job once at startup: it reads the job id and name, logs the run settings,
 * refreshes the price table through PriceTableHandler, then recalculates article prices with
 * PriceCalculator. Both steps sit in one try block in that order, so a failure in the first skips
 * the second. Begin and end time, an error flag and the error text go into one execution-history
 * record, which is saved whatever the outcome. The Spring context is then closed.
 */
package de.torrono.radius.konditionspflege;

import de.torrono.radius.konditionspflege.calc.PriceCalculator;
import de.torrono.radius.konditionspflege.calc.PriceTableHandler;
import de.torrono.radius.konditionspflege.config.FtpProperties;
import de.torrono.radius.konditionspflege.config.JobProperties;
import de.torrono.radius.konditionspflege.csv.CsvDownloader;
import de.torrono.radius.konditionspflege.db.condition.ConditionRepository;
import de.torrono.radius.konditionspflege.db.exec_hist.PsKondExecHistEntity;
import de.torrono.radius.konditionspflege.db.exec_hist.PsKondExecHistRepository;
import de.torrono.radius.konditionspflege.db.price.PriceRepository;
import de.torrono.radius.konditionspflege.db.ps_kond_preis.PsKondPreisRepository;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.system.ApplicationHome;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class CmdRunner implements CommandLineRunner{
	private static final Logger log = LoggerFactory.getLogger(CmdRunner.class);

    @Autowired
    private PsKondPreisRepository tableRepository;
    @Autowired
    private JobProperties jobProperties;
    @Autowired
    private FtpProperties ftpProperties;
    @Value("${price-csv-location:#{null}}")
    private String csvFileLocation;
    @Value("${spring.datasource.url:#{null}}")
    private String datasourceUrl;
    @Value("${version:#{null}}")
    private String version;
    @Value("${uuid:#{null}}")
    private String executionUuid;

    @Autowired
    private ApplicationContext ctx;

	@Autowired
	private CsvDownloader csvDownloader;
    
    @Autowired
    private PriceRepository priceRepository;
    
    @Autowired
    private ConditionRepository conditionRepository;
	@Autowired
	private PsKondExecHistRepository psKondExecHistRepository;
	
	@Autowired
	private DataSource dataSource;

    @Override
    public void run(String... args) throws Exception {
    	// Starts at 0 and stays 0 when the job id is not numeric; the parse error is only logged
    	// and the run goes on.
    	Integer jobNr=0;
    	try {
    		jobNr = Integer.parseInt(jobProperties.getId());
    	}
    	catch (Exception e) {
			log.error("Job-Id is not a number");
		}
    	// Built before any work so the begin time marks the start; the end time and any error are
    	// filled in after the try block.
    	PsKondExecHistEntity execHist = PsKondExecHistEntity.builder()
    			.beginn(LocalDateTime.now()).jobNr(jobNr).jobName(jobProperties.getName()).build();

    	log.info("Execution-UUID: {}",executionUuid);
    	log.info("JOB-NR: {}",jobNr);
    	log.info("JOB-NAME: {}",jobProperties.getName());
    	log.info("DB: {}",datasourceUrl);
    	log.info("Version: {}",version);

    	try {
        	new PriceTableHandler(tableRepository, csvFileLocation, ftpProperties.isEnabled(), csvDownloader).run();

    		ApplicationHome home = new ApplicationHome(KonditionspflegeApplication.class);

    		Path applicationHomeDirectory = Paths.get(home.getDir().getAbsolutePath().replace("\\", "/"));
    		// Base path for the article-number files: the application's home directory joined with
    		// the execution UUID. PriceCalculator appends the price type to it.
    		String kekFilePath = applicationHomeDirectory.resolve(executionUuid).toString();

    		new PriceCalculator(priceRepository, conditionRepository, dataSource, kekFilePath).run();
    	}
    	catch (Exception e) {
            log.error(e.getMessage(), e);
    		execHist.setFehler(true);
    		execHist.setText(e.getLocalizedMessage());
        }
    	
    	execHist.setEnde(LocalDateTime.now());
    	
    	psKondExecHistRepository.save(execHist);

        // Closes the application context, which ends the process after this single run.
        SpringApplication.exit(ctx);
    }

}
