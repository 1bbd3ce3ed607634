-- Sample data sources for the administration and customer-focus pages (load after bda.sql).
-- CUST_SAMPLE (150 customers) and CUST_SAMPLE2 (130, for a refresh) pass the checks for
-- every project type; CUST_EMPTY has no rows; CUST_BAD fails the checks.
-- The rows come from H2's SYSTEM_RANGE: this script is for the Oracle stand-in.
create table CUST_SAMPLE (
  CUST_ID NUMBER(10) primary key, REGION VARCHAR2(10), PRODUCT VARCHAR2(10),
  TENURE NUMBER(5), MONTHLY_CHARGE NUMBER(8,2), START_DATE DATE,
  BDA_PRED_CHURN CHAR(1), BDA_SCORE_CHURN NUMBER(6,4),
  BDA_PRED_SPEND NUMBER(8,2), BDA_SCORE_SPEND NUMBER(6,4),
  BDA_PRED_COMBO0 CHAR(1), BDA_PRED_COMBO1 CHAR(1), BDA_PRED_COMBO2 CHAR(1), BDA_PRED_COMBO3 CHAR(1),
  BDA_PRED_COMBO4 CHAR(1), BDA_PRED_COMBO5 CHAR(1), BDA_PRED_COMBO6 CHAR(1), BDA_PRED_COMBO7 CHAR(1),
  BDA_PRED_COMBO8 CHAR(1), BDA_PRED_COMBO9 CHAR(1),
  BDA_SCORE_COMBO0 NUMBER(6,4), BDA_SCORE_COMBO1 NUMBER(6,4), BDA_SCORE_COMBO2 NUMBER(6,4),
  BDA_SCORE_COMBO3 NUMBER(6,4), BDA_SCORE_COMBO4 NUMBER(6,4), BDA_SCORE_COMBO5 NUMBER(6,4),
  BDA_SCORE_COMBO6 NUMBER(6,4), BDA_SCORE_COMBO7 NUMBER(6,4), BDA_SCORE_COMBO8 NUMBER(6,4),
  BDA_SCORE_COMBO9 NUMBER(6,4));
create table CUST_SAMPLE2 as select * from CUST_SAMPLE where 1 = 0;
alter table CUST_SAMPLE2 add primary key (CUST_ID);
create table CUST_EMPTY as select * from CUST_SAMPLE where 1 = 0;
alter table CUST_EMPTY add primary key (CUST_ID);
create table CUST_BAD (CUST_ID NUMBER(10), REGION VARCHAR2(10));
insert into CUST_BAD values (1, 'NORTH');

-- BDA_PRED_CHURN is the history (Y: the customer left), BDA_SCORE_CHURN its score.
insert into CUST_SAMPLE (CUST_ID, REGION, PRODUCT, TENURE, MONTHLY_CHARGE, START_DATE,
    BDA_PRED_CHURN, BDA_SCORE_CHURN, BDA_PRED_SPEND, BDA_SCORE_SPEND)
  select X, case mod(X, 4) when 0 then 'NORTH' when 1 then 'SOUTH' when 2 then 'EAST' else 'WEST' end,
    case mod(X, 3) when 0 then 'BASIC' when 1 then 'PLUS' else 'PREMIUM' end,
    mod(X * 7, 60) + 1, 20 + mod(X * 13, 80), DATEADD('DAY', mod(X * 11, 1000), DATE '2020-01-01'),
    case when mod(X * 37, 100) + mod(X * 17, 40) > 90 then 'Y' else 'N' end, mod(X * 37, 100) / 100.0,
    mod(X * 29, 500), mod(X * 53, 100) / 100.0
  from SYSTEM_RANGE(1, 150);
insert into CUST_SAMPLE2 select * from CUST_SAMPLE where CUST_ID <= 130;
update CUST_SAMPLE2 set PRODUCT = 'OLD' where mod(CUST_ID, 10) = 0;

create table CUST_SAMPLE_ATTR as select * from chrn_attr_info where 1 = 0;
-- attr_hidden: not on the attrition chart (the key and the scores)
insert into CUST_SAMPLE_ATTR (project_id, chrn_attr, chrn_attr_type, chrn_attr_desc, pred_attr, prod_selector, group_selector,
    attr_hidden, displayable) values
  (0, 'CUST_ID', 'N', 'Customer', 'N', 'N', 'N', 'Y', 'Y'),
  (0, 'REGION', 'C', 'Region', 'N', 'N', 'Y', 'N', 'Y'),
  (0, 'PRODUCT', 'C', 'Product', 'N', 'Y', 'N', 'N', 'Y'),
  (0, 'TENURE', 'N', 'Months of service', 'N', 'N', 'N', 'N', 'Y'),
  (0, 'MONTHLY_CHARGE', 'N', 'Monthly charge', 'N', 'N', 'N', 'N', 'Y'),
  (0, 'START_DATE', 'D', 'Start date', 'N', 'N', 'N', 'N', 'Y'),
  (0, 'BDA_PRED_CHURN', 'C', 'Left (history)', 'Y', 'N', 'N', 'N', 'Y'),
  (0, 'BDA_SCORE_CHURN', 'N', 'Attrition score', 'N', 'N', 'N', 'Y', 'Y'),
  (0, 'BDA_PRED_SPEND', 'N', 'Spend', 'Y', 'N', 'N', 'N', 'Y'),
  (0, 'BDA_SCORE_SPEND', 'N', 'Spend score', 'N', 'N', 'N', 'Y', 'Y');

insert into summary_tables (table_name, attr_info_table, description) values
  ('CUST_SAMPLE', 'CUST_SAMPLE_ATTR', 'Sample customers'),
  ('CUST_SAMPLE2', 'CUST_SAMPLE_ATTR', 'Sample customers, next month'),
  ('CUST_EMPTY', 'CUST_SAMPLE_ATTR', 'No customers'),
  ('CUST_BAD', 'CUST_SAMPLE_ATTR', 'Not a valid source');
commit;
