insert into product (name, quantity, available, version) values ('Chair', 12, true, 0);
insert into product (name, quantity, available, version) values ('Table', 3, true, 0);
insert into product (name, quantity, available, version) values ('Lamp', 0, false, 0);
