CREATE TABLE t_cal_setting (fid BIGINT, fcaldimension VARCHAR(255));
CREATE TABLE t_cal_calfieldmap (fid BIGINT, fentryid BIGINT, fseq INT, fcalfieldname VARCHAR(255),
    fcalfield VARCHAR(255), fsourcefieldname VARCHAR(255), fsourcefield VARCHAR(255), fisextendfield VARCHAR(1));
CREATE TABLE t_cal_calcostrecordentry (fentryid BIGINT, fbaseqty DECIMAL(23,10), fweight DECIMAL(23,10));
CREATE TABLE t_cal_incalentry (fentryid BIGINT, fbaseqty DECIMAL(23,10), fweight DECIMAL(23,10));
CREATE TABLE t_cal_outcalentry (fentryid BIGINT, fbaseqty DECIMAL(23,10), fweight DECIMAL(23,10));
CREATE TABLE t_cal_calbillrule (fid BIGINT, fnumber VARCHAR(255), ffilter_tag VARCHAR);
CREATE TABLE t_cal_billgroupsetting (fid BIGINT, fnumber VARCHAR(255), fbillfilterstr_tag VARCHAR,
    frbillfilterstr_tag VARCHAR);
