/*
 * Crawler settings for the command line: the directory and target strings, plus File and URL
 * forms. Jackson skips the File and URL fields.
 */
package com.syvifen.builder.commandline.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.syvifen.sandcrawler.data.CrawlerConfig;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.io.File;
import java.net.URL;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class CliCrawlerConfig extends CrawlerConfig {
    private String dbDir;
    private String target;

    @JsonIgnore
    private File dbDirFile;
    @JsonIgnore
    private URL targetUrl;
}
