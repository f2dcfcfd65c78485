package uz.alva.oneidoauth.config;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.authentication.AccountStatusUserDetailsChecker;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/**
 * Users sign in through the userDetailsService with BCrypt. Outside the authorization server's
 * and the /api/r1/** resource server's own chains, every path needs a signed-in user (form login,
 * which /oauth/authorize uses), except /oauth2/util/**, which the E-IMZO page calls before sign-in,
 * and /error, so that a refusal keeps its own status.
 */
@Configuration
@EnableWebSecurity
public class WebSecurityConfiguration extends WebSecurityConfigurerAdapter {
    private final UserDetailsService userDetailsService;
    private final BCryptPasswordEncoder passwordEncoder;
    private final PreAuthenticationChecker preAuthenticationChecker;

    public WebSecurityConfiguration(@Qualifier("userDetailsService") UserDetailsService userDetailsService,
                                    @Qualifier("encoder") BCryptPasswordEncoder passwordEncoder,
                                    PreAuthenticationChecker preAuthenticationChecker) {
        this.userDetailsService = userDetailsService;
        this.passwordEncoder = passwordEncoder;
        this.preAuthenticationChecker = preAuthenticationChecker;
    }

    @Bean("authenticationManagerBean")
    @Override
    public AuthenticationManager authenticationManagerBean() throws Exception {
        return super.authenticationManagerBean();
    }

    @Override
    protected void configure(AuthenticationManagerBuilder auth) {
        DaoAuthenticationProvider provider = new DaoAuthenticationProvider();
        provider.setUserDetailsService(userDetailsService);
        provider.setPasswordEncoder(passwordEncoder);
        // The checker only logs, so the account-status checks (a locked user is refused) run
        // after it.
        AccountStatusUserDetailsChecker accountStatusChecker = new AccountStatusUserDetailsChecker();
        provider.setPreAuthenticationChecks(user -> {
            preAuthenticationChecker.check(user);
            accountStatusChecker.check(user);
        });
        auth.authenticationProvider(provider);
    }

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        http
                .authorizeRequests()
                .antMatchers("/oauth2/util/**", "/error").permitAll()
                .anyRequest().authenticated()
                .and()
                .csrf().ignoringAntMatchers("/oauth2/util/**")
                .and()
                .formLogin();
    }
}
