/*
 * Starts the Spring Boot application with auto-configuration and turns on scheduled-task
 * processing, so any @Scheduled methods in the context run.
 */
package uz.alva.oneidoauth;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class OneIdOauthApplication {

	public static void main(String[] args) {
		SpringApplication.run(OneIdOauthApplication.class, args);
	}

}
