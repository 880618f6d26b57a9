/*
 * Holds three on/off switches under "yqfw.download", one per document format, each false unless
 * its key is set to true.
 */
package cn.talretia.autoconfigure.spring.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "yqfw.download")
public class DownloadProperties {

    private boolean excel = false;

    private boolean pdf = false;

    private boolean word = false;

    public boolean isExcel() {
        return excel;
    }

    public boolean isPdf() {
        return pdf;
    }

    public boolean isWord() {
        return word;
    }

    /**
     * Public setters are how the binder writes values, e.g. yqfw.download.excel=true reaches excel
     * through this method.
     */
    public void setExcel(final boolean excel) {
        this.excel = excel;
    }

    public void setPdf(final boolean pdf) {
        this.pdf = pdf;
    }

    public void setWord(final boolean word) {
        this.word = word;
    }
}
