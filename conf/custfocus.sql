-- Chart settings of the sample attributes (load after sample.sql, before making a project):
-- all shown on the attrition cutoff page but the key and the scores.
update CUST_SAMPLE_ATTR set attr_hidden = 'N', displayable = 'Y';
update CUST_SAMPLE_ATTR set attr_hidden = 'Y' where chrn_attr in ('CUST_ID', 'BDA_SCORE_CHURN', 'BDA_SCORE_SPEND');
commit;
