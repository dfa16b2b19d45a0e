package com.company.core;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * The core beans; loaded with the configuration of a plug-in such as OneDriveConfiguration.
 */
@Configuration
@ComponentScan("com.company.core")
public class CoreConfiguration {
}
